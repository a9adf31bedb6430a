// Stand-in for the host runtime's MetaData: the description of a message, held as a model.
package org.mule.common.metadata;

public interface MetaData {
    MetaDataModel getPayload();
}

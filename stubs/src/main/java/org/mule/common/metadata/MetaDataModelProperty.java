// Stand-in for the host runtime's metadata model property: a tag attached to a MetaDataModel.
package org.mule.common.metadata;

public interface MetaDataModelProperty {
}

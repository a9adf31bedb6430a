// Stand-in for the host runtime's MetaDataModel: a described type that can carry properties.
package org.mule.common.metadata;

public interface MetaDataModel {
    void addProperty(MetaDataModelProperty property);
}

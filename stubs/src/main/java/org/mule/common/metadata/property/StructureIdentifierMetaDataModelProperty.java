// Stand-in for the host runtime's StructureIdentifierMetaDataModelProperty: tags a model with the key it describes.
package org.mule.common.metadata.property;

import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModelProperty;

public class StructureIdentifierMetaDataModelProperty implements MetaDataModelProperty {
    private final MetaDataKey metaDataKey;
    private final boolean dynamic;

    public StructureIdentifierMetaDataModelProperty(MetaDataKey metaDataKey, boolean dynamic) {
        this.metaDataKey = metaDataKey;
        this.dynamic = dynamic;
    }

    public String toString() {
        return "structure " + metaDataKey.getId();
    }
}

// Stand-in for the host runtime's DefaultMetaData: MetaData that keeps the model it is given.
package org.mule.common.metadata;

public class DefaultMetaData implements MetaData {
    private final MetaDataModel payload;

    public DefaultMetaData(MetaDataModel payload) {
        this.payload = payload;
    }

    public MetaDataModel getPayload() {
        return payload;
    }

    public String toString() {
        return String.valueOf(payload);
    }
}

// Stand-in for the host runtime's ConnectorMetaDataEnabled: a connector that lists metadata keys and describes them.
package org.mule.common.metadata;

import java.util.List;

import org.mule.common.Result;

public interface ConnectorMetaDataEnabled {
    Result<List<MetaDataKey>> getMetaDataKeys();

    Result<MetaData> getMetaData(MetaDataKey key);
}

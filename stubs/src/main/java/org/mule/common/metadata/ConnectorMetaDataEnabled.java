// Stand-in for the host runtime's ConnectorMetaDataEnabled: a connector that lists metadata keys and describes them.
package org.mule.common.metadata;

public interface ConnectorMetaDataEnabled {
}

// Stand-in for the host runtime's MetaDataFailureType: which metadata step failed.
package org.mule.common.metadata;

public enum MetaDataFailureType {
    ERROR_METADATA_KEYS_RETRIEVER, ERROR_METADATA_RETRIEVER
}

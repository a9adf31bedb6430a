// Stand-in for the host runtime's MetaDataKey: names one kind of message a connector describes.
package org.mule.common.metadata;

public interface MetaDataKey {
    String getId();

    /** The property of this type the key carries, or null. */
    <T> T getProperty(Class<T> type);
}

// Stand-in for the host runtime's DefaultMetaDataKey: a key with an id, a display name and a category.
package org.mule.common.metadata;

public class DefaultMetaDataKey implements MetaDataKey {
    private final String id;
    private final String displayName;
    private String category;

    public DefaultMetaDataKey(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() { return id; }

    public String getCategory() { return category; }

    public void setCategory(String category) { this.category = category; }

    /** This key carries no properties. */
    public <T> T getProperty(Class<T> type) {
        return null;
    }

    public String toString() {
        return id;
    }
}

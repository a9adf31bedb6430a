// Stand-in for the host runtime's MuleRegistry: objects looked up by name or by type.
package org.mule.api.registry;

public interface MuleRegistry {
    /** The object registered under this key, or null. */
    Object lookupObject(String key);

    /** An object registered that is an instance of this type, or null. */
    <T> T lookupObject(Class<T> type);
}

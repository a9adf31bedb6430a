// Stand-in for the host runtime's MuleContext: holds the registry, the lock factory and the default object
// store, registered under the names the host gives them.
package org.mule.config;

import java.io.Serializable;

import org.mule.api.MuleContext;
import org.mule.api.store.ObjectStore;
import org.mule.util.lock.InMemoryLockFactory;
import org.mule.util.lock.LockFactory;
import org.mule.util.store.InMemoryObjectStore;

public class DefaultMuleContext implements MuleContext {
    public static final String CONTEXT_KEY = "_muleContext";
    public static final String OBJECT_STORE_KEY = "_defaultUserObjectStore";

    private final MapRegistry registry = new MapRegistry();
    private final LockFactory lockFactory = new InMemoryLockFactory();
    private final ObjectStore<Serializable> objectStore = new InMemoryObjectStore<Serializable>();

    public DefaultMuleContext() {
        registry.registerObject(CONTEXT_KEY, this);
        registry.registerObject(OBJECT_STORE_KEY, objectStore);
    }

    public MapRegistry getRegistry() { return registry; }

    public LockFactory getLockFactory() { return lockFactory; }
}

// Stand-in for the host runtime's object store: values kept in memory; storing under a key that holds a
// value fails, as the host's store does.
package org.mule.util.store;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;

public class InMemoryObjectStore<T extends Serializable> implements ObjectStore<T> {
    private final ConcurrentMap<Serializable, T> values = new ConcurrentHashMap<Serializable, T>();

    public boolean contains(Serializable key) throws ObjectStoreException {
        return values.containsKey(key);
    }

    public void store(Serializable key, T value) throws ObjectStoreException {
        if (values.putIfAbsent(key, value) != null) {
            // The host runtime's stores throw the subclass ObjectAlreadyExistsException here; this
            // stub throws plain ObjectStoreException.
            throw new ObjectStoreException("Key " + key + " already holds a value");
        }
    }

    public T retrieve(Serializable key) throws ObjectStoreException {
        return found(key, values.get(key));
    }

    public T remove(Serializable key) throws ObjectStoreException {
        return found(key, values.remove(key));
    }

    private T found(Serializable key, T value) throws ObjectStoreException {
        if (value == null) {
            // For a missing key the host throws ObjectDoesNotExistException; this stub throws
            // plain ObjectStoreException.
            throw new ObjectStoreException("Key " + key + " holds no value");
        }
        return value;
    }
}

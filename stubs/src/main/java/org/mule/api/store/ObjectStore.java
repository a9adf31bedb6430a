// Stand-in for the host runtime's ObjectStore: values kept under keys; a key holds one value.
package org.mule.api.store;

import java.io.Serializable;

public interface ObjectStore<T extends Serializable> {
    boolean contains(Serializable key) throws ObjectStoreException;

    /** Fails if the key already holds a value. */
    void store(Serializable key, T value) throws ObjectStoreException;

    /** Fails if the key holds no value. */
    T retrieve(Serializable key) throws ObjectStoreException;

    /** Fails if the key holds no value. */
    T remove(Serializable key) throws ObjectStoreException;
}

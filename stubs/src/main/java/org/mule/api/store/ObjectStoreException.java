// Stand-in for the host runtime's ObjectStoreException: an object store refused an operation.
package org.mule.api.store;

public class ObjectStoreException extends Exception {
    public ObjectStoreException(String message) {
        super(message);
    }
}

// Stand-in for the host runtime's Result: a value with a success or failure status.
package org.mule.common;

public interface Result<T> {
    enum Status { SUCCESS, FAILURE }

    T get();

    Status getStatus();
}

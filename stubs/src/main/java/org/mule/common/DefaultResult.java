// Stand-in for the host runtime's DefaultResult: a Result that keeps what it is given.
package org.mule.common;

import org.mule.common.metadata.MetaDataFailureType;

/**
 * This stub keeps the message, failure type and exception but, unlike the host's Result, gives no
 * getter for them.
 */
public class DefaultResult<T> implements Result<T> {
    private final T result;
    private final Status status;
    private final String message;
    private final MetaDataFailureType failureType;
    private final Throwable exception;

    public DefaultResult(T result) {
        this(result, Status.SUCCESS);
    }

    public DefaultResult(T result, Status status) {
        this(result, status, null, null, null);
    }

    public DefaultResult(T result, Status status, String message, MetaDataFailureType failureType, Throwable exception) {
        this.result = result;
        this.status = status;
        this.message = message;
        this.failureType = failureType;
        this.exception = exception;
    }

    public T get() { return result; }

    public Status getStatus() { return status; }
}

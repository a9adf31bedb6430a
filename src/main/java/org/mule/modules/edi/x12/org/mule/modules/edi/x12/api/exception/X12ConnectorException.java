/*
 * Unchecked connector exception that carries a message and, optionally, a cause.
 */
package org.mule.modules.edi.x12.org.mule.modules.edi.x12.api.exception;

public class X12ConnectorException extends RuntimeException {

    public X12ConnectorException(String message) {
        super(message);
    }

    public X12ConnectorException(String message, Throwable t) {
        super(message, t);
    }

}

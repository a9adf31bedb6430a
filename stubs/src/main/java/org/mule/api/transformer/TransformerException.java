// Stand-in for the host runtime's TransformerException: a transformer could not transform a value.
package org.mule.api.transformer;

public class TransformerException extends Exception {
    public TransformerException(String message) {
        super(message);
    }
}

/*
 * A LexicalException, and so an IOException, for failures while producing EDI text.
 */
package com.garletia.flatfile.lexical;

/** Error in writing EDI text. */
public class WriteException extends LexicalException {
    public WriteException(String message) {
        super(message);
    }

    public WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}

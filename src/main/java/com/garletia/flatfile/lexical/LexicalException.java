package com.garletia.flatfile.lexical;

import java.io.IOException;

/** Error in reading or building EDI text. */
public class LexicalException extends IOException {
    public LexicalException(String message) {
        super(message);
    }

    public LexicalException(String message, Throwable cause) {
        super(message, cause);
    }
}

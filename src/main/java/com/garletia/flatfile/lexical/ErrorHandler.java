package com.garletia.flatfile.lexical;

/** Receives the errors the formats find in a value. */
public interface ErrorHandler {

    enum ErrorCondition {
        TOO_SHORT, TOO_LONG, WRONG_TYPE, INVALID_VALUE, INVALID_CHARACTER
    }

    void error(TypeFormat typ, ErrorCondition error, String explain) throws LexicalException;
}

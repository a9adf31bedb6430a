package com.garletia.flatfile.lexical;

import java.io.IOException;

/** A value type of a schema element: converts between a lexer token and a value, and back to text. */
public interface TypeFormat {
    String typeCode();

    TypeFormatConstants.GenericType genericType();

    int minLength();

    int maxLength();

    /** Convert the lexer's current token to a value. */
    Object parse(LexerBase lexer) throws LexicalException;

    /** Write a value as one token. */
    void write(Object value, WriterBase writer) throws IOException;
}

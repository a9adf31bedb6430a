/*
 * Formats errors raised outside any interchange, where ErrorBuilder passes the parser's absolute
 * segment number; the detail is only the filled text and any lexer detail.
 */
package com.garletia.flatfile.lexical.edifact.error.descriptor;

import com.garletia.flatfile.lexical.edifact.error.LexerError;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;

public class InRootErrorDescriptor extends BaseErrorDescriptor {

    public InRootErrorDescriptor(EdifactInterchangeParser parser) {
        super(parser);
    }

    @Override
    public String buildDetail(boolean isFatal, String errorText,
                              int segmentNumber, LexerError lexerError) {
        StringBuilder buffer = new StringBuilder();
        // The %s placeholder is filled with the interchange reference, and segmentNumber is not used.
        buffer.append(String.format(errorText, interchangeReference))
                .append(getLexerError(lexerError));
        return buffer.toString();
    }

    /**
     * There is no position to give at root level, so callers must handle null.
     */
    @Override
    public String getPosition() {
        return null;
    }
}

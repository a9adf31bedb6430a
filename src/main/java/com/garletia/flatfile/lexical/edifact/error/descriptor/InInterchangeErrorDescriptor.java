/*
 * Formats details for errors after the interchange start but outside any group or message: error
 * text, component, the offset from the interchange segment plus one, any lexer detail and the
 * interchange reference.
 */
package com.garletia.flatfile.lexical.edifact.error.descriptor;

import com.garletia.flatfile.lexical.edifact.error.LexerError;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;

/**
 * Chosen inside an interchange but outside any group or message; segmentNumber counts from the interchange
 * segment number.
 */
public class InInterchangeErrorDescriptor extends BaseErrorDescriptor {

    public InInterchangeErrorDescriptor(EdifactInterchangeParser parser) {
        super(parser);
    }
    @Override
    public String buildDetail(boolean isFatal, String errorText,
                              int segmentNumber, LexerError lexerError) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(errorText)
                .append(describeComponent())
                .append(segmentNumber + 1)
                .append(getLexerError(lexerError))
                .append(getPosition());
        return buffer.toString();
    }

    @Override
    public String getPosition() {
        StringBuilder buffer = new StringBuilder();
        // Only the interchange reference is given, because this descriptor is chosen when no group
        // or message is open.
        buffer.append(" of interchange ").append(interchangeReference);
        return buffer.toString();
    }
}

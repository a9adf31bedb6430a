/*
 * Formats details for errors inside a message outside a code set: error text, component, the
 * one-based offset from the message start segment, any lexer detail, then the message, group and
 * interchange references.
 */
package com.garletia.flatfile.lexical.edifact.error.descriptor;

import com.garletia.flatfile.lexical.edifact.error.LexerError;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;

/**
 * Chosen inside a message when not in a code set; segmentNumber counts from the message start segment.
 */
public class InMessageErrorDescriptor extends BaseErrorDescriptor {

    public InMessageErrorDescriptor(EdifactInterchangeParser parser) {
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
        // The message reference is appended unconditionally, even when null or empty.
        buffer.append(" in message ").append(messageReference)
                .append(positionGroupNumber())
                .append(" of interchange ").append(interchangeReference);
        return buffer.toString();
    }

    private String positionGroupNumber() {
        // Only inGroup decides whether the group appears; the group reference is then printed as
        // it is.
        if (inGroup) {
            return " in group " + groupReference;
        }
        return "";
    }

}

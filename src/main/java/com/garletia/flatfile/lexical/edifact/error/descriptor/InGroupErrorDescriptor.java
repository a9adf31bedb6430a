package com.garletia.flatfile.lexical.edifact.error.descriptor;

import com.garletia.flatfile.lexical.edifact.error.LexerError;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;

/**
 * Chosen when the parser is in a group but not in a message, and not in a code set; segmentNumber counts from
 * the group start.
 */
public class InGroupErrorDescriptor extends BaseErrorDescriptor {

    public InGroupErrorDescriptor(EdifactInterchangeParser parser) {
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
        // No message is named, because this descriptor is only used outside a message.
        StringBuilder buffer = new StringBuilder();
        buffer.append(" in group ").append(groupReference)
                .append(" of interchange ").append(interchangeReference);
        return buffer.toString();
    }

}

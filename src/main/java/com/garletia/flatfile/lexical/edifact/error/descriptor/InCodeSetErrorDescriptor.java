/*
 * Formats details for errors inside a message or group while the parser is in a code set. The
 * offending token is put into the error text's placeholder, followed by the component, the
 * one-based segment number, any lexer detail and the message, group and interchange references.
 */
package com.garletia.flatfile.lexical.edifact.error.descriptor;

import com.garletia.flatfile.lexical.edifact.error.LexerError;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;
import com.garletia.flatfile.schema.model.SegmentComponent;

public class InCodeSetErrorDescriptor extends BaseErrorDescriptor {

    public InCodeSetErrorDescriptor(EdifactInterchangeParser parser) {
        super(parser);
    }

    @Override
    public String buildDetail(boolean isFatal, String errorText,
                              int segmentNumber, LexerError lexerError) {
        StringBuilder buffer = new StringBuilder();
        // The trailing space keeps the value apart from whatever the format string puts after the
        // placeholder.
        String value = valueInError+" ";
        buffer.append(
                        String.format(errorText, value))
                .append(describeComponent())
                .append(segmentNumber + 1)
                .append(getLexerError(lexerError))
                .append(getPosition());
        return buffer.toString();
    }

    @Override
    public String getPosition() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(positionMessageNumber())
                .append(positionGroupNumber())
                .append(" of interchange ").append(interchangeReference);
        return buffer.toString();
    }

    private String positionMessageNumber() {
        // Unlike the message descriptor, this leaves out a null or empty message reference.
        if (messageReference != null && !messageReference.isEmpty()) {
            return " in message "  + messageReference;
        }
        return "";
    }

    private String positionGroupNumber() {
        // groupReference is read only when inGroup is set, and an empty one is left out.
        if (inGroup && !groupReference.isEmpty()) {
            return " in group " + groupReference;
        }
        return "";
    }

    /**
     * Covers the same cases as the base version, but names the component without the "for
     * component" prefix.
     */
    @Override
    protected String describeComponent() {
        if (elementNumber == 0)
            return " past end of segment ";
        // elementNumber is "how far along the line was this component"
        // so drop by one for the position in SegmentComponent
        int ci = elementNumber - 1;
        if (ci < currentSegment.components().size()) {
            SegmentComponent comp = currentSegment.components().apply(ci);
            return " " + comp.key() + ": " + comp.name() + " at segment ";

        }
        else {
            return " past end of data at segment ";
        }
    }
}

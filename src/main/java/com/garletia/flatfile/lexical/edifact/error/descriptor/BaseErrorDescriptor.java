/*
 * Base for the position-specific descriptors. The constructor snapshots the parser's lexer element
 * number, current segment, token text, references and start segments. The details therefore
 * describe the state at the moment the error was built, even after the parser moves on. Subclasses
 * combine these snapshots with the helpers below.
 */
package com.garletia.flatfile.lexical.edifact.error.descriptor;

import com.garletia.flatfile.lexical.edifact.error.LexerError;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;
import com.garletia.flatfile.schema.model.Segment;
import com.garletia.flatfile.schema.model.SegmentComponent;

public abstract class BaseErrorDescriptor implements ErrorDescriptor {

    protected int elementNumber;
    protected Segment currentSegment;
    protected int segmentIndex;
    protected String messageReference;
    protected String groupReference;
    protected String interchangeReference;
    protected int messageStartSegment;
    protected int groupStartSegment;
    protected int interchangeSegmentNumber;
    protected boolean inGroup;
    protected String valueInError;

    public BaseErrorDescriptor(EdifactInterchangeParser parser) {
        elementNumber = parser.lexer().getElementNumber();
        currentSegment = parser.currentSegment();
        segmentIndex = parser.segmentIndex();
        messageReference = parser.messageReference();
        groupReference = parser.groupReference();
        interchangeReference = parser.interchangeReference();
        messageStartSegment = parser.messageStartSegment();
        groupStartSegment = parser.groupStartSegment();
        interchangeSegmentNumber = parser.interchangeSegmentNumber();
        inGroup = parser.inGroup();
        valueInError = parser.lexer().tokenBuilder().toString();
    }

    /**
     * Element 0 means the lexer is past the segment's end; otherwise element 2 names the segment's
     * second component, and an element beyond the component list reports the end of data.
     * currentSegment must be set whenever the element number is not zero.
     */
    protected String describeComponent() {
        if (elementNumber == 0)
            return " past end of segment ";
        // elementNumber is "how far along the line was this component"
        // so drop by one for the position in SegmentComponent
        int ci = elementNumber - 1;
        if (ci < currentSegment.components().size()) {
            SegmentComponent comp = currentSegment.components().apply(ci);
            return " for component " + comp.key() + ": " + comp.name() + " at segment ";

        }
        else {
            return " past end of data at segment ";
        }
    }

    /**
     * A null lexer error adds nothing to the detail.
     */
    protected String getLexerError(LexerError lexerError) {
        if (lexerError != null) {
            return lexerError.buildLexerErrorDetail();
        } else {
            return "";
        }
    }

    /**
     * Empty when there is no current segment, otherwise the tag in parentheses.
     */
    protected String describeSegment() {
        if (currentSegment == null) {
            return "";
        } else {
            return " (" + currentSegment.tag() + ")";
        }
    }

}

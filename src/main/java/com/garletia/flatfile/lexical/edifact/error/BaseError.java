/*
 * Records one EDIFACT syntax error as a snapshot of the parser's position and settings, taken at
 * construction time. The constructor reads the parser's segment counters, tag, references and
 * config. It picks an error descriptor according to how deeply the parser is nested and stores the
 * results in fields that callers only read through getters. Whether the error is fatal depends on
 * the error code and three config flags, and the detail text comes from the chosen descriptor.
 */
package com.garletia.flatfile.lexical.edifact.error;

import com.garletia.flatfile.lexical.edifact.EdifactConstants;
import com.garletia.flatfile.lexical.edifact.error.descriptor.ErrorDescriptor;
import com.garletia.flatfile.lexical.edifact.error.descriptor.InCodeSetErrorDescriptor;
import com.garletia.flatfile.lexical.edifact.error.descriptor.InGroupErrorDescriptor;
import com.garletia.flatfile.lexical.edifact.error.descriptor.InInterchangeErrorDescriptor;
import com.garletia.flatfile.lexical.edifact.error.descriptor.InMessageErrorDescriptor;
import com.garletia.flatfile.lexical.edifact.error.descriptor.InRootErrorDescriptor;
import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;
import com.garletia.flatfile.schema.edifact.EdifactParserConfig;

import java.util.logging.Logger;

/**
 * This class represents a type of Errors
 */
public abstract class BaseError {

    /**
     * Position relative to the start of the innermost open message, group or interchange, or the
     * absolute segment number when none of them is open.
     */
    protected int segmentNumber;
    protected String segmentTag;
    protected boolean isFatal;
    protected EdifactConstants.ErrorType errorType;
    protected String errorCode;
    protected String errorText;
    protected EdifactConstants.ErrorLevel errorLevel;
    protected int interchangeId;
    protected String messageId;
    protected String errorDetails;
    protected String interchangeControlReference;
    protected String messageControlReference;

    /**
     * Assigned only inside getErrorSegmentNumber, as one of five descriptor kinds chosen by the
     * parser's nesting.
     */
    private ErrorDescriptor descriptor;


    protected static final Logger logger = Logger.getLogger(BaseError.class.getName());

    public BaseError(EdifactConstants.ErrorType errorType, EdifactConstants.ErrorLevel errorLevel, EdifactAcknowledgment.SyntaxError error, EdifactInterchangeParser parser, LexerError lexerError) {
        // Must run first: besides the relative segment number it picks the descriptor that
        // buildDetail uses below, so moving it after that call leaves the descriptor null.
        segmentNumber = getErrorSegmentNumber(parser);
        segmentTag = parser.segmentTag();
        isFatal = checkFatal(error, parser.config());
        this.errorType = errorType;
        errorCode = error.code();
        // Fills a single %s placeholder in the code's text with an empty string, while the
        // descriptor below receives the raw, unformatted text.
        errorText = String.format(error.text(), "");
        this.errorLevel = errorLevel;
        interchangeId = parser.interchangeSegmentNumber();
        // Empty string, not null, when the parser reports no current message.
        messageId = parser.currentMessage().getOrElse(() -> "");
        errorDetails = descriptor.buildDetail(isFatal, error.text(), segmentNumber, lexerError);
        interchangeControlReference = parser.interchangeReference();
        messageControlReference = parser.messageReference();
    }

    /**
     * Checks scopes from innermost to outermost, so a segment inside a message is measured from
     * the message start even when a group or interchange is also open. Example: current segment 12
     * in a message that began at segment 9 gives 3, and outside any interchange the raw 12 is
     * returned. Inside a message, the code-set state chooses between the two message descriptors.
     */
    private int getErrorSegmentNumber(EdifactInterchangeParser parser) {
        int currentIndex = parser.segmentNumber();

        if (parser.inMessage()) {
            descriptor = parser.inCodeSet() ?
                             new InCodeSetErrorDescriptor(parser) :
                             new InMessageErrorDescriptor(parser);
            return currentIndex - parser.messageStartSegment();
        } else if (parser.inGroup()) {
            descriptor = new InGroupErrorDescriptor(parser);
            return currentIndex - parser.groupStartSegment();
        } else if (parser.inInterchange()) {
            descriptor = new InInterchangeErrorDescriptor(parser);
            return currentIndex - parser.interchangeSegmentNumber();
        } else {
            descriptor = new InRootErrorDescriptor(parser);
            return currentIndex;
        }
    }

    /**
     * Codes not listed here stay fatal, and the listed character, count and length codes follow
     * their config flag. Example: code "39" with lengthFail() false yields a non-fatal error,
     * while "12" is always fatal.
     */
    private boolean checkFatal(EdifactAcknowledgment.SyntaxError error, EdifactParserConfig config) {
        boolean isFatal = true;
        switch (error.code()) {
            case "21":
                isFatal = config.charFail();
                break;
            case "16":
            case "35":
            case "36":
                isFatal = config.countFail();
                break;
            case "39":
            case "40":
                isFatal = config.lengthFail();
                break;
        }
        return isFatal;
    }

    public int getInterchangeId() {
        return interchangeId;
    }

    public EdifactConstants.ErrorType getErrorType() {
        return errorType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessageId() {
        return messageId;
    }

    public EdifactConstants.ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public boolean isFatal() {
        return isFatal;
    }

    public String getErrorText() {
        return errorText;
    }

    public int getSegmentNumber() {
        return segmentNumber;
    }

    public String getSegmentTag() {
        return segmentTag;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public String getInterchangeControlReference() {
        return interchangeControlReference;
    }

    public String getMessageControlReference() {
        return messageControlReference;
    }
}

/*
 * Fluent builder that turns collected error settings into an EdifactError, built from either a
 * parser or a schema writer. Both paths start from the private buildError, which copies the fatal
 * flag, type and level. The parser path takes the code and text from the syntax error, picks an
 * ErrorDescriptor from the parser's nesting and uses it to compose the details with the optional
 * lexer error. The writer path instead copies the code, text and details given to the builder. The
 * chosen descriptor is kept on the builder, so each parser build replaces it.
 */
package com.garletia.flatfile.lexical.edifact.error.builder;

import com.garletia.flatfile.lexical.edifact.EdifactConstants;
import com.garletia.flatfile.lexical.edifact.error.EdifactError;
import com.garletia.flatfile.lexical.edifact.error.LexerError;
import com.garletia.flatfile.lexical.edifact.error.descriptor.ErrorDescriptor;
import com.garletia.flatfile.lexical.edifact.error.descriptor.InCodeSetErrorDescriptor;
import com.garletia.flatfile.lexical.edifact.error.descriptor.InGroupErrorDescriptor;
import com.garletia.flatfile.lexical.edifact.error.descriptor.InInterchangeErrorDescriptor;
import com.garletia.flatfile.lexical.edifact.error.descriptor.InMessageErrorDescriptor;
import com.garletia.flatfile.lexical.edifact.error.descriptor.InRootErrorDescriptor;
import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;
import com.garletia.flatfile.schema.edifact.EdifactSchemaWriter;

public class ErrorBuilder {

    /**
     * Required on the parser path, which reads its code and text; the writer path ignores it.
     */
    private EdifactAcknowledgment.SyntaxError syntaxError;
    private String errorText;
    private String errorCode;
    private String errorDetails;
    /**
     * Errors are fatal unless withFatalness(false) is called.
     */
    private boolean fatal = true;
    private LexerError lexerError;
    private EdifactConstants.ErrorType errorType;
    private EdifactConstants.ErrorLevel errorLevel;
    private ErrorDescriptor descriptor;

    public ErrorBuilder() {
    }

    public ErrorBuilder withSyntaxError(EdifactAcknowledgment.SyntaxError syntaxError) {
        this.syntaxError = syntaxError;
        return this;
    }

    public ErrorBuilder withErrorText(String errorText) {
        this.errorText = errorText;
        return this;
    }

    public ErrorBuilder withErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ErrorBuilder withErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
        return this;
    }

    public ErrorBuilder withFatalness(boolean isFatal) {
        fatal = isFatal;
        return this;
    }

    public ErrorBuilder withLexerError(LexerError lexerError) {
        this.lexerError = lexerError;
        return this;
    }

    public ErrorBuilder withErrorType(EdifactConstants.ErrorType errorType) {
        this.errorType = errorType;
        return this;
    }

    public ErrorBuilder withErrorLevel(EdifactConstants.ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
        return this;
    }

    /**
     * Chooses the descriptor and the segment offset from the innermost scope: message first, then
     * group, then interchange, else root, with the code-set descriptor taking over inside a
     * message or group. For example, segment 15 in a message starting at segment 10 gives 5, which
     * the descriptors print as 6.
     */
    private int getErrorSegmentNumber(EdifactInterchangeParser input) {
        int segmentNumber = input.segmentNumber();
        if ( input.inMessage() ) {
            descriptor = input.inCodeSet() ? new InCodeSetErrorDescriptor(input) : new InMessageErrorDescriptor(input);
            return segmentNumber - input.messageStartSegment();
        } else if ( input.inGroup() ) {
            descriptor = input.inCodeSet() ?   new InCodeSetErrorDescriptor(input)  : new InGroupErrorDescriptor(input);
            return segmentNumber - input.groupStartSegment();
        } else if ( input.inInterchange() ) {
            descriptor = new InInterchangeErrorDescriptor(input);
            return segmentNumber - input.interchangeSegmentNumber();
        } else {
            descriptor = new InRootErrorDescriptor(input);
            return segmentNumber;
        }
    }
    public EdifactError buildError(EdifactInterchangeParser input) {
        EdifactError error =  buildError();
        // Must run before descriptor.buildDetail below, since it assigns descriptor.
        int segmentNumber = getErrorSegmentNumber(input);
        error.setSegmentNumber(segmentNumber);
        error.setSegmentTag(input.segmentTag());
        error.setErrorCode(syntaxError.code());
        // Formatting with an empty string drops the placeholder from the short text; the raw text
        // goes to the descriptor below, which fills the placeholder itself.
        error.setErrorText(String.format(syntaxError.text(),""));
        error.setInterchangeId(input.interchangeSegmentNumber());
        // An empty message id means the parser had no current message.
        error.setMessageId(input.currentMessage().getOrElse(() -> ""));
        error.setErrorDetails(descriptor.buildDetail(fatal,syntaxError.text(),segmentNumber,lexerError));
        error.setInterchangeControlReference(input.interchangeReference());
        error.setMessageControlReference(input.messageReference());
        error.setGroupControlReference(input.groupReference());
        return error;
    }
    public EdifactError buildError(EdifactSchemaWriter schemaWriter) {
        EdifactError error =  buildError();
        // The writer's segment count is used as it is, not made relative to a message or group.
        int segmentNumber = schemaWriter.writer().getSegmentCount();
        error.setSegmentNumber(segmentNumber);
        error.setSegmentTag(schemaWriter.segmentTag());
        error.setErrorCode(errorCode);
        error.setErrorText(errorText);
        // -1 marks that no interchange is current.
        error.setInterchangeId(schemaWriter.currentInterchange().getOrElse(() -> -1));
        error.setMessageId(schemaWriter.currentMessage().getOrElse(() -> ""));
        error.setErrorDetails(errorDetails);
        return error;
    }
    private EdifactError buildError() {
        EdifactError error = new EdifactError();
        error.setFatal(fatal);
        error.setErrorType(errorType);
        error.setErrorLevel(errorLevel);
        return error;
    }
}

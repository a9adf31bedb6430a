/*
 * Mutable record of one error found while lexing, parsing or writing EDIFACT data. It holds where
 * the error happened: the segment number and tag, the interchange and message ids, and the control
 * references. It also holds how the error is classed (type, level, fatal flag) and its code, text
 * and composed details. ErrorBuilder fills it through the setters, and any field it does not set
 * keeps the Java default of 0, false or null.
 */
package com.garletia.flatfile.lexical.edifact.error;

import com.garletia.flatfile.lexical.edifact.EdifactConstants;

/**
 * Entity that represnt an error detected at lexer, parser or writer level
 *
 *
 */
public class EdifactError {

    /**
     * When built from a parser this is relative to the enclosing message, group or interchange;
     * when built from a schema writer it is the writer's running segment count.
     */
    protected int segmentNumber;
    protected String segmentTag;
    protected boolean isFatal;
    protected EdifactConstants.ErrorType errorType;
    protected String errorCode;
    /**
     * On the parser path this is the syntax error text with its placeholder filled by an empty
     * string, while errorDetails carries the version with the offending value filled in.
     */
    protected String errorText;
    protected EdifactConstants.ErrorLevel errorLevel;
    /**
     * The parser's interchange segment number, or -1 on the writer path when no interchange is
     * current.
     */
    protected int interchangeId;
    protected String messageId;
    protected String errorDetails;
    /**
     * The three control references are only set on the parser path; errors built from a schema
     * writer leave them null.
     */
    protected String interchangeControlReference;
    protected String messageControlReference;
    protected String groupControlReference;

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
    public void setSegmentNumber(int segmentNumber) {
        this.segmentNumber = segmentNumber;
    }
    public void setSegmentTag(String segmentTag) {
        this.segmentTag = segmentTag;
    }
    public void setFatal(boolean fatal) {
        isFatal = fatal;
    }
    public void setErrorType(EdifactConstants.ErrorType errorType) {
        this.errorType = errorType;
    }
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
    public void setErrorLevel(EdifactConstants.ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }
    public void setInterchangeId(int interchangeId) {
        this.interchangeId = interchangeId;
    }
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }
    public void setInterchangeControlReference(String interchangeControlReference) {
        this.interchangeControlReference = interchangeControlReference;
    }
    public void setMessageControlReference(String messageControlReference) {
        this.messageControlReference = messageControlReference;
    }

    public String getGroupControlReference() {
        return groupControlReference;
    }

    public void setGroupControlReference(String groupControlReference) {
        this.groupControlReference = groupControlReference;
    }
}

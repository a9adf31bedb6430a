/*
 * Builds an error tagged ELEMENT_SYNTAX and passes the caller's level, syntax error, parser and
 * lexer error straight to BaseError, which captures position, fatality and detail text from the
 * parser.
 */
package com.garletia.flatfile.lexical.edifact.error;

import com.garletia.flatfile.lexical.edifact.EdifactConstants;
import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;

/**
 * This class represents a Element Error
 */
public class ElementError extends BaseError {

    public ElementError(EdifactConstants.ErrorLevel errorLevel, EdifactAcknowledgment.SyntaxError error, EdifactInterchangeParser parser, LexerError lexerError) {
        super(EdifactConstants.ErrorType.ELEMENT_SYNTAX, errorLevel, error, parser, lexerError);
        }
}

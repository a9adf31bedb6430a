/*
 * Builds an error tagged INTERCHANGE_NOTE and forwards level, syntax error, parser and lexer error
 * unchanged to BaseError, which records the parser's position and decides fatality.
 */
package com.garletia.flatfile.lexical.edifact.error;

import com.garletia.flatfile.lexical.edifact.EdifactConstants;
import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;

public class InterchangeError extends BaseError {
    public InterchangeError(EdifactConstants.ErrorLevel errorLevel, EdifactAcknowledgment.SyntaxError error, EdifactInterchangeParser parser, LexerError lexerError) {
        super(EdifactConstants.ErrorType.INTERCHANGE_NOTE, errorLevel, error, parser, lexerError);
    }
}

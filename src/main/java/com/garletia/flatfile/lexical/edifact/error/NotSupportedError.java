/*
 * Builds an error tagged ERROR_NOT_SUPPORTED, which ReportBuilder uses for codes absent from its
 * type table, and BaseError still captures position, fatality and detail from the parser.
 */
package com.garletia.flatfile.lexical.edifact.error;

import com.garletia.flatfile.lexical.edifact.EdifactConstants;
import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;

public class NotSupportedError extends BaseError {
    public NotSupportedError(EdifactConstants.ErrorLevel errorLevel, EdifactAcknowledgment.SyntaxError error, EdifactInterchangeParser parser, LexerError lexerError) {
        super(EdifactConstants.ErrorType.ERROR_NOT_SUPPORTED, errorLevel, error, parser, lexerError);
    }
}

/*
 * Builds an error tagged TRANSACTION_SYNTAX, which ReportBuilder also creates as the fallback for
 * any type its switch does not name, while BaseError captures the rest from the parser.
 */
package com.garletia.flatfile.lexical.edifact.error;

import com.garletia.flatfile.lexical.edifact.EdifactConstants;
import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;

public class TransactionError extends BaseError {
    public TransactionError(EdifactConstants.ErrorLevel errorLevel, EdifactAcknowledgment.SyntaxError error, EdifactInterchangeParser parser, LexerError lexerError) {
        super(EdifactConstants.ErrorType.TRANSACTION_SYNTAX, errorLevel, error, parser, lexerError);
    }
}

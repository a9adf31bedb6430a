/*
 * Builds an error tagged SEGMENT_SYNTAX and hands level, syntax error, parser and lexer error to
 * BaseError, which snapshots the parser's segment position, references and fatality.
 */
package com.garletia.flatfile.lexical.edifact.error;

import com.garletia.flatfile.lexical.edifact.EdifactConstants;
import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;

public class SegmentError extends BaseError {
    public SegmentError(EdifactConstants.ErrorLevel errorLevel, EdifactAcknowledgment.SyntaxError error, EdifactInterchangeParser parser, LexerError lexerError) {
        super(EdifactConstants.ErrorType.SEGMENT_SYNTAX, errorLevel, error, parser, lexerError);
    }
}

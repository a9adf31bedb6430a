/*
 * Builds an error tagged GROUP_SYNTAX, and BaseError captures every other value, including level,
 * fatality and segment position, from the arguments and the parser state.
 */
package com.garletia.flatfile.lexical.edifact.error;

import com.garletia.flatfile.lexical.edifact.EdifactConstants;
import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;

public class GroupError extends BaseError {
    public GroupError(EdifactConstants.ErrorLevel errorLevel, EdifactAcknowledgment.SyntaxError error, EdifactInterchangeParser parser, LexerError lexerError) {
        super(EdifactConstants.ErrorType.GROUP_SYNTAX, errorLevel, error, parser, lexerError);
    }
}

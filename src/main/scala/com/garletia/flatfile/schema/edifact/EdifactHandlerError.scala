package com.garletia.flatfile.schema.edifact

import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment.SyntaxError

/**
 * An envelope handler's refusal of an interchange, group or message, with the syntax error to report.
 */
case class EdifactHandlerError(error: SyntaxError, text: String)

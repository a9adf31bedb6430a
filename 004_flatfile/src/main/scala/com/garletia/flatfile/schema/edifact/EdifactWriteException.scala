package com.garletia.flatfile.schema.edifact

import com.garletia.flatfile.lexical.WriteException
import com.garletia.flatfile.lexical.edifact.error.EdifactError

/**
 * Carries the individual EdifactError entries beside the message passed to WriteException.
 */
class EdifactWriteException(
    val message: String,
    val errors:  Array[EdifactError]
) extends WriteException(message)

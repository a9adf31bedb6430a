/*
 * A write failure that carries, alongside its message, the array of EDIFACT errors behind it.
 */
package com.garletia.flatfile.schema.edifact

import com.garletia.flatfile.lexical.WriteException

class EdifactWriteException(
    val message: String,
    val errors:  Array[com.garletia.flatfile.lexical.edifact.error.EdifactError]
) extends WriteException(message)

/*
 * Write failure that carries the X12 errors alongside its message.
 */
package com.garletia.flatfile.schema.x12

import com.garletia.flatfile.lexical.WriteException

class X12WriteException(val message: String,
                        val errors: Array[X12Error])
    extends WriteException(message) {}

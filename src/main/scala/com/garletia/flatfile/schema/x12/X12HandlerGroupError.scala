/*
 * Immutable pairing of a GroupSyntaxError with a text message.
 */
package com.garletia.flatfile.schema.x12
import X12Acknowledgment._

case class X12HandlerGroupError(error : GroupSyntaxError, text : String)

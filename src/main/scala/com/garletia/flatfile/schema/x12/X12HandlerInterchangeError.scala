/*
 * Holds one interchange-level error: an acknowledgment note code with its text.
 */
package com.garletia.flatfile.schema.x12

case class X12HandlerInterchangeError(error: X12Acknowledgment.InterchangeNoteCode,text: String)

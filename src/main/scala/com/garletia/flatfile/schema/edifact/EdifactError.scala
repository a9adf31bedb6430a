/*
 * Immutable record of one reported error: where it occurred (segment, tag, interchange, message),
 * how it is classified (type, level, fatal flag, code), and its text; equality compares all ten
 * fields.
 */
package com.garletia.flatfile.schema.edifact

import com.garletia.flatfile.lexical.edifact.EdifactConstants.{ErrorLevel, ErrorType}

import scala.beans.BeanProperty

case class EdifactError(@BeanProperty segment: Int,
                        @BeanProperty segTag: String,
                        @BeanProperty fatal: Boolean,
                        @BeanProperty errorType: ErrorType,
                        @BeanProperty errorCode: String,
                        @BeanProperty errorText: String,
                        @BeanProperty errorLevel: ErrorLevel,
                        @BeanProperty interchangeId: Int,
                        @BeanProperty messageId: String,
                        @BeanProperty errorDetails: String)

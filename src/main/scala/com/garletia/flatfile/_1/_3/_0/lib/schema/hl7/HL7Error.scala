/*
 * Immutable record of one HL7 processing error with Java-style getters.
 */
package com.garletia.flatfile._1._3._0.lib.schema.hl7

import com.garletia.flatfile._1._3._0.lib.schema.hl7.HL7Acknowledgment.ErrorCode
import com.garletia.flatfile._1._3._0.lib.schema.hl7.HL7Acknowledgment.ErrorMessageAccepted

case class HL7Error(segment: Int, fatal: Boolean, errorType: ErrorCode, errorCode: String, errorText: String) {

  /**
   * No-argument constructor yields segment 0, non-fatal, ErrorMessageAccepted, and empty code and
   * text.
   */
  def this() = this(0, false, ErrorMessageAccepted, "", "")

  def getSegment() = segment
  def getFatal() = fatal
  def getErrorType() = errorType
  def getErrorCode() = errorCode
  def getErrorText() = errorText
}

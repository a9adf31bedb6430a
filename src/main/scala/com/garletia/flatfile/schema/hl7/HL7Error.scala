/*
 * Immutable error record for one message segment, with bean getters from @BeanProperty; the
 * no-argument form uses zero, false and ErrorMessageAccepted.
 */
package com.garletia.flatfile.schema.hl7

import com.garletia.flatfile.schema.hl7.HL7Acknowledgment.ErrorCode

import scala.beans.BeanProperty

case class HL7Error(
  @BeanProperty segment:Int,
  @BeanProperty fatal:Boolean,
  @BeanProperty errorType:ErrorCode,
  @BeanProperty errorCode:String,
  @BeanProperty errorText:String) {
  def this() = this(0, false, HL7Acknowledgment.ErrorMessageAccepted, "", "")  // no-argument constructor with default values
}

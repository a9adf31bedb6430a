/*
 * Supplies message numbers from a counter kept per instance, ignoring sender and receiver: the
 * first call returns "1", the next "2", and so on.
 */
package com.garletia.flatfile.schema.hl7tools

import com.garletia.flatfile.schema.hl7.HL7Identity.HL7IdentityInformation
import com.garletia.flatfile.schema.hl7.HL7NumberProvider

class DefaultHL7NumberProvider extends HL7NumberProvider {
  var msgNum = 0
  override def nextMessage(sender:HL7IdentityInformation, receiver:HL7IdentityInformation):String = {
    msgNum+=1
    msgNum.toString
  }
}

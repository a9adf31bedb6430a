/*
 * Supplies the next message number string for a given sender and receiver identity.
 */
package com.garletia.flatfile._1._3._0.lib.schema.hl7

import com.garletia.flatfile._1._3._0.lib.schema.hl7.HL7Identity.HL7IdentityInformation

trait HL7NumberProvider {
  def nextMessage(sender:HL7IdentityInformation, receiver:HL7IdentityInformation): String
}

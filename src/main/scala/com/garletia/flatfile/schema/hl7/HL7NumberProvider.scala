package com.garletia.flatfile.schema.hl7

import com.garletia.flatfile.schema.hl7.HL7Identity.HL7IdentityInformation

/**
  * Provider of next message control id value.
  *
  */
trait HL7NumberProvider {
  /**
    * Provide the next sequence number (MSH-10) for outgoing messages given the incoming message's sender and receiver IDs.
    *
    * @param sender   The sender ID pair from an incoming message.
    * @param receiver The receiver ID pair from an incoming message.
    * @return A string to be used as the next sequence number value.
    */
  def nextMessage(sender: HL7IdentityInformation, receiver: HL7IdentityInformation): String
}

package com.garletia.flatfile._1._2._6.lib.schema

import java.util.regex.Pattern

import com.garletia.flatfile._1._2._6.lib.schema.EdiSchema.Structure
import com.garletia.flatfile._1._2._6.lib.schema.HL7Identity.HL7IdentityInformation

/**
 * Case class equality compares these arrays by reference, not by contents.
 */
private[lib] case class HL7ParserConfig (
  lengthFail: Boolean,
  charFail: Boolean,
  countFail: Boolean,
  unknownFail: Boolean,
  orderFail: Boolean,
  unusedFail: Boolean,
  occursFail: Boolean,
  requiredFail: Boolean,
  substitutionChar: Int,
  segMatch: Pattern,
  ackMessage: Structure,
  receiverIds: Array[HL7IdentityInformation],
  senderIds: Array[HL7IdentityInformation]
) {
  // Null id arrays fail at construction; empty arrays are accepted.
  if (receiverIds == null || senderIds == null) {
    throw new IllegalArgumentException("receiver and sender id arrays cannot be null")
  }
}

/*
 * Bundles eight Boolean flags, a substitution character, a segment pattern, ack and MSH templates,
 * and receiver and sender identity arrays, refusing construction when either array is null.
 */
package com.garletia.flatfile.schema.hl7

import java.util.regex.Pattern

import com.garletia.flatfile.schema.model.{Segment, Structure}
import com.garletia.flatfile.schema.hl7.HL7Identity.HL7IdentityInformation

case class HL7ParserConfig (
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
  mshSegment: Segment,
  receiverIds: Array[HL7IdentityInformation],
  senderIds: Array[HL7IdentityInformation]
) {
  // This check runs in the constructor body, so `copy` is checked too; empty arrays pass.
  if (receiverIds == null || senderIds == null) {
    throw new IllegalArgumentException("receiver and sender id arrays cannot be null")
  }
}

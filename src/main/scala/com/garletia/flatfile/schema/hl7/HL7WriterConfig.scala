package com.garletia.flatfile.schema.hl7

import java.nio.charset.Charset

import com.garletia.flatfile.schema.model.{Segment, SegmentComponent}

/**
 * Writer settings: delimiters are the five characters field, component, repetition, escape and
 * subcomponent separator (as in "|^~\&"); mshSegment is the MSH definition of the messages written.
 */
case class HL7WriterConfig(enforceRequires: Boolean, substitutionChar: Int, charSet: Charset, delimiters: String,
  mshSegment: Segment) {
  val mshSendingApplication: SegmentComponent = HL7SchemaDefs.mshSendingApplication(mshSegment)
  val mshSendingFacility: SegmentComponent = HL7SchemaDefs.mshSendingFacility(mshSegment)
  val mshReceivingApplication: SegmentComponent = HL7SchemaDefs.mshReceivingApplication(mshSegment)
  val mshReceivingFacility: SegmentComponent = HL7SchemaDefs.mshReceivingFacility(mshSegment)
}

/*
 * Keeps the HL7 acknowledgment codes as values with a lookup by their code text, and the error
 * condition codes as a sealed set of objects, each with its code and text.
 */
package com.garletia.flatfile.schema.hl7

/**
 * HL7 acknowledgment codes (table 0008) and error condition codes (table 0357).
 */
object HL7Acknowledgment {

  case class AcknowledgmentCode(code: String, text: String)

  val ApplicationAccept = AcknowledgmentCode("AA", "Application Accept")
  val ApplicationError = AcknowledgmentCode("AE", "Application Error")
  val ApplicationReject = AcknowledgmentCode("AR", "Application Reject")
  val CommitAccept = AcknowledgmentCode("CA", "Commit Accept")
  val CommitError = AcknowledgmentCode("CE", "Commit Error")
  val CommitReject = AcknowledgmentCode("CR", "Commit Reject")

  /** Acknowledgment codes by their code text. */
  val AcknowledgmentCodes: Map[String, AcknowledgmentCode] =
    // Keyed by each value's code, so "AE" gives ApplicationError; the six codes differ, so none
    // replaces another.
    List(ApplicationAccept, ApplicationError, ApplicationReject, CommitAccept, CommitError, CommitReject)
      .map(c => c.code -> c).toMap

  /**
   * Sealed, so a match on ErrorCode can be checked against these four objects; codes are text such
   * as "101", not numbers.
   */
  sealed abstract class ErrorCode(val code: String, val text: String)
  case object ErrorMessageAccepted extends ErrorCode("0", "Message accepted")
  case object SegmentSequenceError extends ErrorCode("100", "Segment sequence error")
  case object RequiredFieldMissing extends ErrorCode("101", "Required field missing")
  case object DataTypeError extends ErrorCode("102", "Data type error")
}

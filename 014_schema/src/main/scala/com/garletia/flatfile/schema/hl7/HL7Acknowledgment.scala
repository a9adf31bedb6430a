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
    List(ApplicationAccept, ApplicationError, ApplicationReject, CommitAccept, CommitError, CommitReject)
      .map(c => c.code -> c).toMap

  sealed abstract class ErrorCode(val code: String, val text: String) {
    def getCode: String = code
    def getText: String = text
  }
  case object ErrorMessageAccepted extends ErrorCode("0", "Message accepted")
  case object SegmentSequenceError extends ErrorCode("100", "Segment sequence error")
  case object RequiredFieldMissing extends ErrorCode("101", "Required field missing")
  case object DataTypeError extends ErrorCode("102", "Data type error")
  case object TableValueNotFound extends ErrorCode("103", "Table value not found")
  case object UnsupportedMessageType extends ErrorCode("200", "Unsupported message type")
  case object UnsupportedEventCode extends ErrorCode("201", "Unsupported event code")
  case object UnsupportedProcessingId extends ErrorCode("202", "Unsupported processing id")
  case object UnsupportedVersionId extends ErrorCode("203", "Unsupported version id")
  case object UnknownKeyIdentifier extends ErrorCode("204", "Unknown key identifier")
  case object DuplicateKeyIdentifier extends ErrorCode("205", "Duplicate key identifier")
  case object ApplicationRecordLocked extends ErrorCode("206", "Application record locked")
  case object ApplicationInternalError extends ErrorCode("207", "Application internal error")
}

/*
 * Defines the EDIFACT syntax error codes and action codes that a CONTRL acknowledgment reports,
 * and builds the CONTRL body structure from the segment helpers of EdifactSchemaDefs. Each code is
 * a case object carrying its code and text, and two maps turn a code read from data back into its
 * object. syntaxError translates a value-level ErrorCondition into a syntax error. The UCI, UCM,
 * UCS and UCD segments, nested in the SG1 and SG2 groups, make up the structure, and its data keys
 * match the keys that SchemaWriter.writeSection looks values up by.
 */
package com.garletia.flatfile.schema.edifact

import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile.schema.model._

/**
 * Syntax error codes (code list 0085), action codes (0083) and the CONTRL message definition.
 * An error text is a format template with at most one %s, filled with the value in error.
 */
object EdifactAcknowledgment {

  /**
   * Sealed, so every syntax error is one of the case objects below; a new one must also be added
   * to syntaxErrors, or syntaxErrorByCode cannot find it.
   */
  sealed abstract class SyntaxError(val code: String, val text: String) {
    /**
     * Formatting with an empty string drops the placeholder, so InvalidValue prints as "12 Value
     * invalid"; texts without %s simply ignore the extra argument.
     */
    override def toString: String = code + " " + String.format(text, "")
  }

  case object SyntaxVersionNotSupported extends SyntaxError("2", "Syntax version or level not supported")
  case object RecipientNotActual extends SyntaxError("7", "Interchange recipient not actual recipient")
  /**
   * No space follows %s, so a filled-in value must bring its own trailing space: filling with "'X'
   * " gives "Value 'X' invalid".
   */
  case object InvalidValue extends SyntaxError("12", "Value %sinvalid")
  case object MissingValue extends SyntaxError("13", "Missing")
  case object ValueNotSupported extends SyntaxError("14", "Value %snot supported in this position")
  case object NotSupportedInPosition extends SyntaxError("15", "Not supported in this position")
  case object TooManyConstituents extends SyntaxError("16", "Too many constituents")
  case object NoAgreement extends SyntaxError("17", "No agreement")
  case object UnspecifiedError extends SyntaxError("18", "Unspecified error")
  case object InvalidDecimalNotation extends SyntaxError("19", "Invalid decimal notation")
  case object InvalidServiceCharacter extends SyntaxError("20", "Character invalid as service character")
  case object InvalidCharacters extends SyntaxError("21", "Invalid character(s)")
  case object InvalidServiceCharacters extends SyntaxError("22", "Invalid service character(s)")
  case object UnknownSender extends SyntaxError("23", "Unknown interchange sender")
  case object TooOld extends SyntaxError("24", "Too old")
  case object TestIndicatorNotSupported extends SyntaxError("25", "Test indicator not supported")
  case object DuplicateDetected extends SyntaxError("26", "Duplicate detected")
  case object SecurityNotSupported extends SyntaxError("27", "Security function not supported")
  case object ReferencesDoNotMatch extends SyntaxError("28", "References do not match")
  case object ControlCountMismatch extends SyntaxError("29", "Control count does not match number of instances received")
  case object GroupsAndMessagesMixed extends SyntaxError("30", "Functional groups and messages mixed")
  case object MoreThanOneMessageType extends SyntaxError("31", "More than one message type in group")
  case object LowerLevelEmpty extends SyntaxError("32", "Lower level empty")
  case object InvalidOccurrence extends SyntaxError("33", "Invalid occurrence outside message, package or group")
  case object NestingNotAllowed extends SyntaxError("34", "Nesting indicator not allowed")
  case object TooManyRepetitions extends SyntaxError("35", "Too many data element or segment repetitions")
  case object TooManyGroupRepetitions extends SyntaxError("36", "Too many segment group repetitions")
  case object InvalidCharacterType extends SyntaxError("37", "Invalid type of characters")
  case object MissingDigitBeforeDecimal extends SyntaxError("38", "Missing digit in front of decimal sign")
  case object DataElementTooLong extends SyntaxError("39", "Data element too long")
  case object DataElementTooShort extends SyntaxError("40", "Data element too short")
  case object PermanentNetworkError extends SyntaxError("41", "Permanent communication network error")
  case object TemporaryNetworkError extends SyntaxError("42", "Temporary communication network error")
  case object UnknownRecipient extends SyntaxError("43", "Unknown interchange recipient")

  /**
   * Holds all 34 objects in code order; every code is distinct, so the map built below loses none
   * of them.
   */
  val syntaxErrors: List[SyntaxError] = List(SyntaxVersionNotSupported, RecipientNotActual, InvalidValue, MissingValue,
    ValueNotSupported, NotSupportedInPosition, TooManyConstituents, NoAgreement, UnspecifiedError,
    InvalidDecimalNotation, InvalidServiceCharacter, InvalidCharacters, InvalidServiceCharacters, UnknownSender, TooOld,
    TestIndicatorNotSupported, DuplicateDetected, SecurityNotSupported, ReferencesDoNotMatch, ControlCountMismatch,
    GroupsAndMessagesMixed, MoreThanOneMessageType, LowerLevelEmpty, InvalidOccurrence, NestingNotAllowed,
    TooManyRepetitions, TooManyGroupRepetitions, InvalidCharacterType, MissingDigitBeforeDecimal, DataElementTooLong,
    DataElementTooShort, PermanentNetworkError, TemporaryNetworkError, UnknownRecipient)

  /**
   * Looks up a code read back from data, for example "39" gives DataElementTooLong; a code not in
   * the list is absent from the map.
   */
  val syntaxErrorByCode: Map[String, SyntaxError] = syntaxErrors.map(e => e.code -> e).toMap

  /** The syntax error for a condition a format reports on a value. */
  def syntaxError(condition: ErrorCondition): SyntaxError = condition match {
    // Only these four conditions have a code of their own; every other condition falls through to
    // InvalidValue, code 12.
    case ErrorCondition.TOO_SHORT => DataElementTooShort
    case ErrorCondition.TOO_LONG => DataElementTooLong
    case ErrorCondition.WRONG_TYPE => InvalidCharacterType
    case ErrorCondition.INVALID_CHARACTER => InvalidCharacters
    case _ => InvalidValue
  }

  /** Action codes (0083). */
  sealed abstract class AcknowledgedCode(val code: String, val text: String)
  case object RejectedAction extends AcknowledgedCode("4", "This level and all lower levels rejected")
  case object AcknowledgedAction extends AcknowledgedCode("7", "This level acknowledged, next lower level acknowledged if not explicitly rejected")
  case object ReceivedAction extends AcknowledgedCode("8", "Interchange received")

  /**
   * Maps the three action codes "4", "7" and "8" back to their objects; any other code is absent.
   */
  val actionByCode: Map[String, AcknowledgedCode] =
    List(RejectedAction, AcknowledgedAction, ReceivedAction).map(a => a.code -> a).toMap

  import EdifactSchemaDefs._

  /**
   * These elements are used only by the UC segments below, while the envelope elements and
   * composites come from EdifactSchemaDefs.
   */
  private val elem0083 = element("0083", "Action, coded", "an", 1, 3)
  private val elem0085 = element("0085", "Syntax error, coded", "an", 1, 3)
  private val elem0013 = element("0013", "Service segment tag, coded", "an", 1, 3)
  /**
   * Locates an erroneous element: its position in the segment is required, while the component
   * position and the occurrence are optional.
   */
  private val compS011 = CompDef("S011", "Data element identification", List(
    (element("0098", "Erroneous data element position in segment", "n", 1, 3), "M"),
    (element("0104", "Erroneous component data element position", "n", 1, 3), "C"),
    (element("0136", "Erroneous data element occurrence", "n", 1, 6), "C")))

  /**
   * Segment items get positions 10, 20 and onward in the order given, so the action code 0083 sits
   * at position 40 in UCI and at position 30 in UCM.
   */
  val segUCI: Segment = segment("UCI", "Interchange response", elem0020 -> "M", compS002 -> "M", compS003 -> "M",
    elem0083 -> "M", elem0085 -> "C", elem0013 -> "C", compS011 -> "C")
  val segUCM: Segment = segment("UCM", "Message/package response", elem0062 -> "M", compS009 -> "C", elem0083 -> "M",
    elem0085 -> "C", elem0013 -> "C", compS011 -> "C")
  /**
   * UCS gives the failing segment's position in the message body, up to six digits, and an
   * optional error code.
   */
  val segUCS: Segment = segment("UCS", "Segment error indication",
    element("0096", "Segment position in message body", "n", 1, 6) -> "M", elem0085 -> "C")
  /**
   * Unlike UCI, UCM and UCS, UCD makes the error code required, together with the element
   * location.
   */
  val segUCD: Segment = segment("UCD", "Data element error indication", elem0085 -> "M", compS011 -> "M")

  // data keys of the CONTRL structure components
  val uciKey = "UCI"
  /**
   * These keys equal the segment tags and group idents passed to ref and group below, so
   * SchemaWriter.writeSection finds each component's maps under them.
   */
  val sg1Key = "SG1"
  val ucmKey = "UCM"
  val sg2Key = "SG2"
  val ucsKey = "UCS"
  val ucdKey = "UCD"

  val contrlIdent = "CONTRL"

  /**
   * The segment's tag becomes the component's key, and slot is the second part of its
   * DefinedPosition.
   */
  private def ref(seg: Segment, slot: String, use: Usage, count: Int) =
    ReferenceComponent(seg, DefinedPosition("1", slot), use, count, Some(seg.tag))

  /**
   * A group takes the position of its first item, so items must not be empty, because items.head
   * throws on an empty list. The counts cap repetitions when writing: for example, 1000 SG2 maps
   * under one UCM exceed the count of 999 and make writeSection raise a structure error.
   */
  private def group(ident: String, use: Usage, count: Int, items: List[StructureComponent]) =
    GroupComponent(ident, use, count, EdiFact.sequence(items, None), Some(ident), Some(items.head.position))

  /** CONTRL body (UNH and UNT are the envelope): UCI, then a UCM group with its segment and data element errors. */
  val contrlStructure: Structure = Structure(contrlIdent, "Syntax and service report message", None, Some(EdiFact.sequence(List(
    ref(segUCI, "0020", Usage.MandatoryUsage, 1),
    group(sg1Key, Usage.OptionalUsage, 999999, List(
      ref(segUCM, "0030", Usage.MandatoryUsage, 1),
      group(sg2Key, Usage.OptionalUsage, 999, List(
        ref(segUCS, "0040", Usage.MandatoryUsage, 1),
        ref(segUCD, "0050", Usage.OptionalUsage, 99)))))), None)), None, None, EdiSchemaVersion(EdiFact, "4"))
}

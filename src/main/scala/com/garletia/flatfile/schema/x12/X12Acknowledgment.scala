/*
 * Holds X12 code values as objects, indexes each kind by code, and builds the TA1 segment and four
 * 997/999 structures (997 and 999, each for X12Form and HIPAAForm). Each acknowledgment structure
 * is put together by build from the segments that segments(form) makes, so element keys follow the
 * form's key naming. The code objects are compared by identity when the parser matches on them.
 * elementError turns a format condition into the element code written to AK4/IK4.
 */
package com.garletia.flatfile.schema.x12

import com.garletia.flatfile.lexical.ErrorHandler
import com.garletia.flatfile.lexical.x12.X12Constants
import com.garletia.flatfile.schema.model._

/**
 * X12 acknowledgment codes (public X12 code lists) and the TA1 segment and 997/999 structures. The
 * codes Java uses are vals of this object.
 */
object X12Acknowledgment {

  /**
   * Not a case class, so two codes are equal only when they are the same object; the same code
   * text such as "1" in several subclasses never compares equal. toString gives, for example, "A
   * (Accepted)".
   */
  sealed abstract class AckCodeBase(val code: String, val text: String) {
    override def toString: String = code + " (" + text + ")"
  }
  /** TA104, AK501/IK501 and AK901 values. */
  class AcknowledgmentCode(c: String, t: String) extends AckCodeBase(c, t)
  /** TA105 values. */
  class InterchangeNoteCode(c: String, t: String) extends AckCodeBase(c, t)
  /** AK905 values. */
  class GroupSyntaxError(c: String, t: String) extends AckCodeBase(c, t)
  /** AK502/IK502 values. */
  class TransactionSyntaxError(c: String, t: String) extends AckCodeBase(c, t)
  /** AK304/IK304 values. */
  class SegmentSyntaxError(c: String, t: String) extends AckCodeBase(c, t)
  /** AK403/IK403 values. */
  class ElementSyntaxError(c: String, t: String) extends AckCodeBase(c, t)

  /**
   * Indexes codes by their code text. If two codes in one call shared a text, toMap would keep the
   * last. Each table holds one subclass, so "1" in different tables does not collide.
   */
  private def table[T <: AckCodeBase](codes: T*): Map[String, T] = codes.map(c => c.code -> c).toMap

  val AcknowledgedAccepted = new AcknowledgmentCode("A", "Accepted")
  val AcknowledgedErrors = new AcknowledgmentCode("E", "Accepted, but errors were noted")
  val AcknowledgedPartial = new AcknowledgmentCode("P", "Partially accepted, at least one transaction set was rejected")
  val AcknowledgedRejected = new AcknowledgmentCode("R", "Rejected")
  /**
   * Lookup from a code letter to its object, for example "P" gives AcknowledgedPartial.
   */
  val acknowledgmentCodes: Map[String, AcknowledgmentCode] =
    table(AcknowledgedAccepted, AcknowledgedErrors, AcknowledgedPartial, AcknowledgedRejected)

  /**
   * The parser writes InterchangeNoError ("000") to TA105 when no note was set for the
   * interchange.
   */
  val InterchangeNoError = new InterchangeNoteCode("000", "No error")
  val InterchangeControlNumberMismatch = new InterchangeNoteCode("001", "The Interchange Control Number in the Header and Trailer Do Not Match")
  val InterchangeSenderIdQual = new InterchangeNoteCode("005", "Invalid Interchange ID Qualifier for Sender")
  val InterchangeSenderId = new InterchangeNoteCode("006", "Invalid Interchange Sender ID")
  val InterchangeReceiverIdQual = new InterchangeNoteCode("007", "Invalid Interchange ID Qualifier for Receiver")
  val InterchangeReceiverId = new InterchangeNoteCode("008", "Invalid Interchange Receiver ID")
  val InterchangeInvalidGroupCount = new InterchangeNoteCode("021", "Invalid Number of Included Groups Value")
  val InterchangeInvalidControlStructure = new InterchangeNoteCode("022", "Invalid Control Structure")
  val InterchangeEndOfFile = new InterchangeNoteCode("023", "Improper (Premature) End-of-File (Transmission)")
  val InterchangeInvalidContent = new InterchangeNoteCode("024", "Invalid Interchange Content")
  val InterchangeDuplicateNumber = new InterchangeNoteCode("025", "Duplicate Interchange Control Number")

  /**
   * The parser adds MissingGroupTrailer, GroupControlNumberMismatch and GroupTransactionCountError
   * itself; other group codes reach it through the envelope handler's X12HandlerGroupError.
   */
  val NotSupportedGroup = new GroupSyntaxError("1", "Functional Group Not Supported")
  val NotSupportedGroupVersion = new GroupSyntaxError("2", "Functional Group Version Not Supported")
  val MissingGroupTrailer = new GroupSyntaxError("3", "Functional Group Trailer Missing")
  val GroupControlNumberMismatch = new GroupSyntaxError("4", "Group Control Number in the Functional Group Header and Trailer Do Not Agree")
  val GroupTransactionCountError = new GroupSyntaxError("5", "Number of Included Transaction Sets Does Not Match Actual Count")
  val GroupControlNumberError = new GroupSyntaxError("19", "Functional Group Control Number not Unique within Interchange")
  val groupSyntaxErrors: Map[String, GroupSyntaxError] = table(NotSupportedGroup, NotSupportedGroupVersion,
    MissingGroupTrailer, GroupControlNumberMismatch, GroupTransactionCountError, GroupControlNumberError)

  /**
   * The parser adds the trailer, control number and segment count codes itself. Only the first
   * five set errors are written to AK5/IK5.
   */
  val NotSupportedTransaction = new TransactionSyntaxError("1", "Transaction Set Not Supported")
  val MissingTransactionTrailer = new TransactionSyntaxError("2", "Transaction Set Trailer Missing")
  val TransactionControlNumberMismatch = new TransactionSyntaxError("3", "Transaction Set Control Number in Header and Trailer Do Not Match")
  val WrongSegmentCount = new TransactionSyntaxError("4", "Number of Included Segments Does Not Match Actual Count")
  val SegmentsInError = new TransactionSyntaxError("5", "One or More Segments in Error")
  val SetNotInGroup = new TransactionSyntaxError("18", "Transaction Set Not in Functional Group")
  val BadTransactionSetControl = new TransactionSyntaxError("23", "Transaction Set Control Number Not Unique within the Functional Group")
  val transactionSyntaxErrors: Map[String, TransactionSyntaxError] = table(NotSupportedTransaction,
    MissingTransactionTrailer, TransactionControlNumberMismatch, WrongSegmentCount, SegmentsInError, SetNotInGroup,
    BadTransactionSetControl)

  /**
   * The parser maps structure errors to these codes in segmentError and uses SegmentHasErrors for
   * a segment whose elements have errors.
   */
  val UnrecognizedSegment = new SegmentSyntaxError("1", "Unrecognized segment ID")
  val UnexpectedSegment = new SegmentSyntaxError("2", "Unexpected segment")
  val MissingMandatorySegment = new SegmentSyntaxError("3", "Required Segment Missing")
  val LoopOverMaximum = new SegmentSyntaxError("4", "Loop Occurs Over Maximum Times")
  val SegmentOverMaximum = new SegmentSyntaxError("5", "Segment Exceeds Maximum Use")
  val SegmentNotInSet = new SegmentSyntaxError("6", "Segment Not in Defined Transaction Set")
  val SegmentOutOfOrder = new SegmentSyntaxError("7", "Segment Not in Proper Sequence")
  val SegmentHasErrors = new SegmentSyntaxError("8", "Segment Has Data Element Errors")
  val UnusedSegmentPresent = new SegmentSyntaxError("I4", "Implementation \"Not Used\" Segment Present")
  val segmentSyntaxErrors: Map[String, SegmentSyntaxError] = table(UnrecognizedSegment, UnexpectedSegment,
    MissingMandatorySegment, LoopOverMaximum, SegmentOverMaximum, SegmentNotInSet, SegmentOutOfOrder, SegmentHasErrors,
    UnusedSegmentPresent)

  /**
   * Element codes for AK403/IK403. Codes 11 and above are not contiguous, so the values come from
   * the table, not from arithmetic.
   */
  val MissingRequiredElement = new ElementSyntaxError("1", "Required Data Element Missing")
  val ConditionalRequiredMissing = new ElementSyntaxError("2", "Conditional Required Data Element Missing")
  val TooManyElements = new ElementSyntaxError("3", "Too Many Data Elements")
  val DataTooShort = new ElementSyntaxError("4", "Data Element Too Short")
  val DataTooLong = new ElementSyntaxError("5", "Data Element Too Long")
  val InvalidCharacter = new ElementSyntaxError("6", "Invalid Character In Data Element")
  val InvalidCodeValue = new ElementSyntaxError("7", "Invalid Code Value")
  val InvalidDate = new ElementSyntaxError("8", "Invalid Date")
  val InvalidTime = new ElementSyntaxError("9", "Invalid Time")
  val ExclusionConditionViolated = new ElementSyntaxError("10", "Exclusion Condition Violated")
  val TooManyRepetitions = new ElementSyntaxError("12", "Too Many Repetitions")
  val TooManyComponents = new ElementSyntaxError("13", "Too Many Components")
  val UnusedElementPresent = new ElementSyntaxError("I10", "Implementation \"Not Used\" Data Element Present")
  val elementSyntaxErrors: Map[String, ElementSyntaxError] = table(MissingRequiredElement, ConditionalRequiredMissing,
    TooManyElements, DataTooShort, DataTooLong, InvalidCharacter, InvalidCodeValue, InvalidDate, InvalidTime,
    ExclusionConditionViolated, TooManyRepetitions, TooManyComponents, UnusedElementPresent)

  /** The element error for a condition a format reports on a value of the type. */
  def elementError(condition: ErrorHandler.ErrorCondition, typeCode: String): ElementSyntaxError = condition match {
    // Length conditions map directly, whatever the type.
    case ErrorHandler.ErrorCondition.TOO_SHORT => DataTooShort
    case ErrorHandler.ErrorCondition.TOO_LONG => DataTooLong
    // Any other condition, such as WRONG_TYPE from a parse exception, is decided by the type code.
    // For example, "DT" gives InvalidDate, "TM" gives InvalidTime, and an N0 value gives
    // InvalidCharacter.
    case _ => typeCode match {
      case "DT" => InvalidDate
      case "TM" => InvalidTime
      case _ => InvalidCharacter
    }
  }

  /**
   * Short aliases keep the element tuples below compact.
   */
  private val M = MandatoryUsage
  private val O = OptionalUsage

  /**
   * TA1 is always built with X12Form, whatever form the parser uses. The parser fills its five
   * elements by position, components(0) to components(4).
   */
  val segTA1: Segment = X12SchemaDefs.segment("TA1", "Interchange Acknowledgment", X12Form,
    ("Interchange Control Number", "N0", 9, 9, M), ("Interchange Date", "DT", 6, 6, M),
    ("Interchange Time", "TM", 4, 4, M), ("Interchange Acknowledgment Code", "ID", 1, 1, M),
    ("Interchange Note Code", "ID", 3, 3, M))

  /** Composite C030, position in segment, its component keys made from its id. */
  private def positionInSegment(form: EdiForm, tag: String, pos: Int, use: Usage): SegmentComponent = {
    // The composite's key depends on the segment tag and position, so AK4 and IK4 each get their
    // own key.
    val key = form.keyName(tag, "", "Position in Segment", pos)
    // Three numeric parts: the element position is mandatory, while the component position and the
    // repetition position are optional. zipWithIndex numbers them 1 to 3.
    val parts = List(("Element Position in Segment", 1, 2, M), ("Component Data Element Position in Composite", 1, 2, O),
      ("Repeating Data Element Position", 1, 4, O)).zipWithIndex.map { case ((nm, min, max, u), i) =>
      // Component keys are built from "C030" and the index, so they are the same inside AK4 and
      // IK4.
      val ckey = form.keyName("C030", "", nm, i + 1)
      // Each part is an N0 element of min to max digits that occurs once.
      DelimitedElementComponent(Element(ckey, nm, X12Constants.buildType("N0", min, max)), None, ckey, i + 1, u, 1)
    }
    DelimitedCompositeComponent(Composite("C030", "Position in Segment", parts, Nil, 0), None, key, pos, use, 1)
  }

  /**
   * Inserts comp before the 1-based position at, so at = 1 puts it first. The other components
   * keep their order, and the new segment has no rules.
   */
  private def withComposite(seg: Segment, at: Int, comp: SegmentComponent) =
    Segment(seg.tag, seg.name, seg.components.take(at - 1) ::: comp :: seg.components.drop(at - 1), Nil)

  /**
   * n optional ID elements of one to three characters with one name. They fill the five syntax
   * error slots of AK5/IK5 and of AK9.
   */
  private def errorCodes(n: Int, name: String) = (1 to n).map(_ => (name, "ID", 1, 3, O))

  /**
   * Returns ten segments for the form. The AK and IK versions share builders and differ in tag;
   * seg3 also differs in whether its syntax error code is required (optional in AK3, mandatory in
   * IK3).
   */
  private def segments(form: EdiForm) = {
    val ak1 = X12SchemaDefs.segment("AK1", "Functional Group Response Header", form,
      ("Functional Identifier Code", "ID", 2, 2, M), ("Group Control Number", "N0", 1, 9, M),
      ("Version / Release / Industry Identifier Code", "AN", 1, 12, O))
    val ak2 = X12SchemaDefs.segment("AK2", "Transaction Set Response Header", form,
      ("Transaction Set Identifier Code", "ID", 3, 3, M), ("Transaction Set Control Number", "AN", 4, 9, M),
      ("Implementation Convention Reference", "AN", 1, 35, O))
    // The loop identifier is optional AN, and the segment position allows up to 10 digits.
    def seg3(tag: String, use: Usage) = X12SchemaDefs.segment(tag, "Data Segment Note", form,
      ("Segment ID Code", "ID", 2, 3, M), ("Segment Position in Transaction Set", "N0", 1, 10, M),
      ("Loop Identifier Code", "AN", 1, 4, O), ("Segment Syntax Error Code", "ID", 1, 3, use))
    // Puts the C030 composite first, ahead of the reference number, the error code and the copy of
    // the bad element. The copy allows up to 99 characters, which matches the parser's take(99).
    def seg4(tag: String) = withComposite(X12SchemaDefs.segment(tag, "Data Element Note", form,
      ("Data Element Reference Number", "N0", 1, 4, O), ("Data Element Syntax Error Code", "ID", 1, 3, M),
      ("Copy of Bad Data Element", "AN", 1, 99, O)), 1, positionInSegment(form, tag, 1, M))
    // One acknowledgment code followed by five error codes, six elements in all.
    def seg5(tag: String) = X12SchemaDefs.segment(tag, "Transaction Set Response Trailer", form,
      ("Transaction Set Acknowledgment Code", "ID", 1, 1, M) +: errorCodes(5, "Transaction Set Syntax Error Code"): _*)
    // Four mandatory elements followed by five group error codes, nine in all.
    val ak9 = X12SchemaDefs.segment("AK9", "Functional Group Response Trailer", form,
      Seq(("Functional Group Acknowledge Code", "ID", 1, 1, M), ("Number of Transaction Sets Included", "N0", 1, 6, M),
        ("Number of Received Transaction Sets", "N0", 1, 6, M), ("Number of Accepted Transaction Sets", "N0", 1, 6, M)) ++
        errorCodes(5, "Functional Group Syntax Error Code"): _*)
    // Used only by the 999 detail loop.
    val ctx = X12SchemaDefs.segment("CTX", "Context", form, ("Context Name", "AN", 1, 35, M),
      ("Segment ID Code", "ID", 2, 3, O), ("Segment Position in Transaction Set", "N0", 1, 10, O),
      ("Loop Identifier Code", "AN", 1, 4, O))
    (ak1, ak2, seg3("AK3", O), seg4("AK4"), seg5("AK5"), ak9, seg3("IK3", M), seg4("IK4"), seg5("IK5"), ctx)
  }

  /**
   * Every reference is placed in the heading area. Slots such as "0100" to "0900" give the order.
   */
  private def ref(seg: Segment, slot: String, use: Usage, count: Int) =
    ReferenceComponent(seg, DefinedPosition(Structure.headingArea, slot), use, count)

  /**
   * The acknowledgment schema's add treats any count other than 1 as a list, so the count 0 passed
   * below makes each loop hold a list of maps.
   */
  private def group(form: EdiForm, ident: String, count: Int, items: StructureComponent*) =
    GroupComponent(ident, OptionalUsage, count, form.sequence(items.toList, Some(ident)))

  /**
   * A 999 uses the IK3 loop with CTX and IK4; a 997 uses the AK3 loop with AK4. The loop
   * identifiers differ between the two, but X12AckSchema finds loops by lead segment tag, so both
   * shapes work.
   */
  private def build(form: EdiForm, is999: Boolean): Structure = {
    val (ak1, ak2, ak3, ak4, ak5, ak9, ik3, ik4, ik5, ctx) = segments(form)
    val detail =
      if (is999) group(form, "2100_IK3", 0, ref(ik3, "0400", O, 1), ref(ctx, "0500", O, 10), ref(ik4, "0600", O, 99))
      else group(form, "AK3", 0, ref(ak3, "0400", O, 1), ref(ak4, "0500", O, 99))
    // The set loop is AK2, then the optional detail loop, then the mandatory AK5 or IK5 trailer.
    val setLoop = group(form, if (is999) "2000_AK2" else "AK2", 0, ref(ak2, "0300", O, 1), detail,
      ref(if (is999) ik5 else ak5, "0700", M, 1))
    // The complete layout is ST, AK1, the set loop, AK9 and SE, all in one heading sequence.
    val items = List(ref(X12SchemaDefs.STSegment, "0100", M, 1), ref(ak1, "0200", M, 1), setLoop,
      ref(ak9, "0800", M, 1), ref(X12SchemaDefs.SESegment, "0900", M, 1))
    val name = if (is999) "Implementation Acknowledgment" else "Functional Acknowledgment"
    // The group "FA" is what the parser copies into GS01 of the generated acknowledgment. The
    // version is fixed to "005010" for all four structures.
    Structure(if (is999) "999" else "997", name, Some("FA"), Some(form.sequence(items, None)), None, None,
      EdiSchemaVersion(form, "005010"))
  }

  /**
   * Built once when the object is first used. X12AckSchema.acknowledgmentDef chooses among these
   * four when the schema has no 997 or 999 of its own.
   */
  val trans997x12: Structure = build(X12Form, false)
  val trans997hipaa: Structure = build(HIPAAForm, false)
  val trans999x12: Structure = build(X12Form, true)
  val trans999hipaa: Structure = build(HIPAAForm, true)
}

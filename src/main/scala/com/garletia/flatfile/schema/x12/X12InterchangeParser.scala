/*
 * parse reads segments from the lexer and sends each ISA to parseInterchange, which sends each GS
 * to parseGroup, which sends each ST to parseSet. The structure engine in the superclass reads set
 * bodies and calls back into parseSegment, parseCompList, parseElement, segmentError and
 * variantParsed here. Element errors build up in elemErrors for the current segment. segError
 * turns them into SegErrors only while inSet is true, and segErrors is cleared at each ST. config,
 * isaMap, gsMap and the control numbers are mutable fields set as envelopes are read, so one
 * instance handles one stream in order.
 */
package com.garletia.flatfile.schema.x12

import java.io.InputStream
import java.nio.charset.Charset
import java.util

import scala.collection.immutable.ListMap
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.collection.JavaConverters._
import scala.util.Try

import com.garletia.flatfile.lexical.{ErrorHandler, TypeFormat}
import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile.lexical.x12.X12Constants.{ErrorLevel, ErrorType}
import com.garletia.flatfile.lexical.x12.X12Lexer
import com.garletia.flatfile.schema.{DelimiterSchemaParser, SchemaJavaValues}
import com.garletia.flatfile.schema.model._
import com.garletia.ltmdata.StorageContext

import X12Acknowledgment._
import X12SchemaDefs._
import SchemaJavaValues._

/**
 * Parses a stream of X12 interchanges. The envelope handler gives the parser configuration for each
 * interchange (or group) and the structure of each set, or rejects them. The result holds the
 * delimiters, the sets by version key and set id, a 997 or 999 per functional group, the TA1s
 * generated and received, and the errors. Problems with the input stream itself end in a Failure.
 * The 997 or 999 comes from the acknowledgment schema when given, else it is the built-in one.
 * The envelope segments are read here, the body of each set by the structure engine.
 */
class X12InterchangeParser(in: InputStream, snip: Boolean, charSet: Charset, form: EdiForm,
  handler: X12EnvelopeHandler, ackSchema: Option[EdiSchema])
  extends DelimiterSchemaParser(new X12Lexer(in, charSet, -1), false, StorageContext.workingContext("x12")) {

  /** Generates the built-in 997 or 999 of the form. */
  def this(in: InputStream, snip: Boolean, charSet: Charset, form: EdiForm, handler: X12EnvelopeHandler) =
    // With no acknowledgment schema, X12AckSchema.acknowledgmentDef falls back to the built-in
    // structure of the form.
    this(in, snip, charSet, form, handler, None)

  /**
   * pos is the element position in the segment. comp is the 1-based component number, or 0 outside
   * a composite. rep is the 1-based repetition, or 0 when the element does not repeat. These
   * become the C030 parts of AK4/IK4.
   */
  private case class ElemError(pos: Int, comp: Int, rep: Int, code: ElementSyntaxError, ref: String, value: String)
  /**
   * pos counts from ST as 1; loop is the first of loopIds, or null.
   */
  private case class SegError(tag: String, pos: Int, loop: String, code: SegmentSyntaxError, elems: List[ElemError])

  /**
   * The lexer the superclass was built with, typed so that repetition, component and delimiter
   * accessors can be reached.
   */
  val lexer: X12Lexer = delimLexer.asInstanceOf[X12Lexer]
  /**
   * Null until the handler accepts an ISA. parseGroup replaces it with the group configuration and
   * restores the interchange one afterwards.
   */
  private var config: X12ParserConfig = _
  private val root: ValueMap = new util.HashMap[String, Object]
  /**
   * Insertion order keeps the version keys in the order they were first seen.
   */
  private val transactions: ValueMap = new util.LinkedHashMap[String, Object]
  private var isaMap: ValueMap = _
  /**
   * A copy of the ISA with sender and receiver swapped. It is the envelope of every TA1 and
   * 997/999 generated for the interchange.
   */
  private var ackIsaMap: ValueMap = _
  private var gsMap: ValueMap = _
  /**
   * ISA13 and GS06 as numbers, 0 when absent. Every X12Error written here carries them.
   */
  private var interchangeId = 0
  private var groupId = 0
  private var setId: String = _

  override def ediForm: EdiForm = form
  override def isEnvelopeSegment(ident: String): Boolean = form.isEnvelopeSegment(ident)
  override def segmentNumber: Int = lexer.getSegmentNumber
  override def convertSectionControl: Option[Segment] = None
  override def convertLoop: Option[Segment] = None
  /**
   * Stops at any envelope tag, so SE, GE, IEA or ISA are left for the envelope code to read.
   */
  override def discardStructure(): Unit = while (atSegment && !isEnvelopeSegment(lexer.token)) lexer.discardSegment()

  private def atSegment = lexer.currentType == ItemType.SEGMENT
  private def at(tag: String) = atSegment && lexer.token == tag
  /**
   * The current segment's number, or 0 when the lexer is past the last segment.
   */
  private def here = if (atSegment) lexer.getSegmentNumber else 0

  // Element errors of the segment being parsed; the first error a format reports on a value
  private val elemErrors = ListBuffer[ElemError]()
  /**
   * Only the first condition is kept, because of the null check in the handler. parseElement
   * resets it before each value.
   */
  private var formatError: ErrorCondition = _
  lexer.setHandler(new ErrorHandler {
    def error(typ: TypeFormat, error: ErrorCondition, explain: String): Unit =
      if (formatError == null) formatError = error
  })
  // the data element (or composite) being parsed, and whether a component of a composite is
  private var dataComp: SegmentComponent = _
  /**
   * dataComp is set only for top-level components, so an error inside a composite keeps the
   * composite's position and records the component number separately.
   */
  private var inComposite = false

  private def elemError(code: ElementSyntaxError, sub: Int, ref: String, value: String): Unit = {
    // The lexer counts repetitions from 0. A value that repeats, or is followed by a repetition,
    // gets rep = number + 1 (the first value gives 1); a lone value gives 0, so AK4 leaves out the
    // repetition position.
    val rep = if (lexer.getRepetitionNumber > 0 || lexer.nextType == ItemType.REPETITION) lexer.getRepetitionNumber + 1 else 0
    elemErrors += ElemError(dataComp.position, sub, rep, code, ref, value)
  }

  /** Parses an envelope segment, with the element errors found. */
  private def envelope(segment: Segment): (ValueMap, List[ElemError]) = {
    // parseSegment clears elemErrors first, so the list holds this segment's errors only. Envelope
    // segments are read while inSet is false, so only the caller sees these errors.
    val map = parseSegment(segment, StartPosition)
    (map, elemErrors.toList)
  }

  /** Parses a segment; in a set, element errors (rules checked under SNIP) make a segment error. */
  override def parseSegment(segment: Segment, position: SegmentPosition): ValueMap = {
    // Taken before advance, which moves past the segment tag.
    val number = lexer.getSegmentNumber
    val map = new util.HashMap[String, Object]
    segmentTag = segment.tag
    elemErrors.clear()
    lexer.advance()
    parseCompList(segment.components, ItemType.DATA_ELEMENT, ItemType.DATA_ELEMENT, map)
    // Segment rules are checked only under snip. A failed rule whose component holds a value is an
    // exclusion error (10); one whose component has no value is a missing conditional (2).
    if (snip) segment.rules.foreach(rule => rule.verify(map) match {
      case e: RuleError => elemErrors += ElemError(e.comp.position, 0, 0,
        if (map.containsKey(e.comp.key)) ExclusionConditionViolated else ConditionalRequiredMissing, e.comp.ident,
        e.optionalCopyOfBadElement.getOrElse(""))
      case _ =>
    })
    // a variant whose codes the values do not have is only read to find the variant they have
    val errors = segment match {
      // Every element that selects the variant must hold a value in its code set, otherwise the
      // variant does not fit the data.
      case v: VariantSegment if !v.varValues.forall {
        case (_, c: BaseElementComponent) => c.element.codeSet.contains(String.valueOf(map.get(c.key)))
        case _ => true
      } =>
        // The number is left for variantParsed. Code, usage and presence errors are dropped here
        // because variantParsed checks them again against the variant the data matches.
        unmatched = number
        elemErrors.toList.filterNot(e => Set[AckCodeBase](InvalidCodeValue, UnusedElementPresent, MissingRequiredElement)(e.code))
      case _ =>
        unmatched = 0
        elemErrors.toList
    }
    // Outside a set, segError records nothing.
    if (errors.nonEmpty) segError(segment.tag, number, SegmentHasErrors, errors)
    map
  }

  // number of the segment last parsed when it is a variant its values do not match, else 0
  private var unmatched = 0

  /** The usage and codes of the variant chosen for values parsed with a variant they do not match. */
  override def variantParsed(seg: Segment, map: ValueMap): Unit = if (unmatched > 0) {
    val errors = seg.components.collect { case c: BaseElementComponent => (c, Option(map.get(c.key)).map(String.valueOf)) }
      .collect {
        case (c, None) if c.usage == MandatoryUsage => ElemError(c.position, 0, 0, MissingRequiredElement, c.element.ident, "")
        case (c, Some(v)) if c.usage == Usage.UnusedUsage => ElemError(c.position, 0, 0, UnusedElementPresent, c.element.ident, v)
        case (c, Some(v)) if c.element.codeSet.nonEmpty && !c.element.codeSet.contains(v) =>
          ElemError(c.position, 0, 0, InvalidCodeValue, c.element.ident, v)
      }
    if (errors.nonEmpty) segErrors.lastOption.filter(e => e.pos == unmatched - stNumber + 1 && e.code == SegmentHasErrors) match {
      case Some(e) => segErrors(segErrors.size - 1) = e.copy(elems = e.elems ++ errors)
      case None => segError(seg.tag, unmatched, SegmentHasErrors, errors)
    }
  }

  /**
   * Reads the current value and always advances past it, so the lexer ends at the next item.
   */
  override def parseElement(comp: BaseElementComponent): Object = {
    val text = lexer.token
    // The component number is 1-based inside a composite and 0 outside one.
    val sub = if (inComposite) lexer.getComponentNumber + 1 else 0
    def error(code: ElementSyntaxError): Unit = elemError(code, sub, comp.element.ident, text)
    // An empty value gives null with no checks; parseCompList reports a missing required value.
    val value = if (text.isEmpty) null else {
      val flags = if (config == null) null else config.strChar.flags
      // config.strChar.flags is a table indexed by character code. A character past its end, or
      // one whose flag is false, is invalid. No table means no character check.
      if (flags != null && text.exists(c => c >= flags.length || !flags(c))) error(InvalidCharacter)
      formatError = null
      // When parsing throws, the raw text is kept as the value and recorded as WRONG_TYPE, which
      // elementError then maps by type code.
      val value = try comp.element.typeFormat.parse(lexer) catch {
        case _: Exception =>
          formatError = ErrorCondition.WRONG_TYPE
          text
      }
      // The code set is checked only when the format reported nothing. The unused check below runs
      // either way, so one value can add more than one error.
      if (formatError != null) error(elementError(formatError, comp.element.typeFormat.typeCode))
      else if (comp.element.codeSet.nonEmpty && !comp.element.codeSet.contains(text)) error(InvalidCodeValue)
      if (comp.usage == Usage.UnusedUsage) error(UnusedElementPresent)
      value
    }
    lexer.advance()
    value
  }

  /**
   * Components in order, the first at an item of type first, the others at items of type rest. A
   * missing required value, values past the last component, extra components of an element and extra
   * repetitions are element errors.
   */
  override def parseCompList(comps: List[SegmentComponent], first: ItemType, rest: ItemType, map: ValueMap): Unit = {
    // top is true for a segment's data elements and false for a composite's components.
    val top = rest == ItemType.DATA_ELEMENT
    // Reads past every item of the given types and reports at most once, and only if one of them
    // has data. A sub below 0 takes the lexer's component number + 1.
    def extra(types: Set[ItemType], code: ElementSyntaxError, sub: Int): Unit = {
      var reported = false
      while (types(lexer.currentType)) {
        if (lexer.hasData && !reported) {
          elemError(code, if (sub < 0) lexer.getComponentNumber + 1 else sub, "", lexer.token)
          reported = true
        }
        lexer.advance()
      }
    }
    def parser(remain: List[(SegmentComponent, Int)], typ: ItemType): Unit = remain match {
      case (comp, i) :: t if lexer.currentType == typ =>
        if (top) dataComp = comp
        inComposite = !top
        // An empty first component is still parsed as a composite when more components follow it.
        if (lexer.hasData || comp.isInstanceOf[BaseCompositeComponent] && lexer.nextType == rest.nextLevel)
          parseComponent(comp, typ, rest.nextLevel, map)
        else {
          // At top level the position comes from dataComp, so sub is 0. Inside a composite, sub is
          // the 1-based component index.
          if (comp.usage == MandatoryUsage) elemError(MissingRequiredElement, if (top) 0 else i + 1, comp.ident, "")
          lexer.advance()
        }
        inComposite = false
        if (top) {
          // Extra repetitions of a once-only element are TooManyRepetitions. Leftover components
          // are TooManyComponents: "AB:C" on a simple element reports "C" at component 2.
          if (comp.count == 1) extra(Set(ItemType.REPETITION), TooManyRepetitions, 0)
          extra(Set(ItemType.COMPONENT, ItemType.REPETITION), TooManyComponents, -1)
        }
        parser(t, rest)
      // The lexer is not at the expected item, because the segment or composite ended early. Each
      // remaining mandatory component is reported, without advancing.
      case (comp, i) :: t =>
        if (top) dataComp = comp
        if (comp.usage == MandatoryUsage) elemError(MissingRequiredElement, if (top) 0 else i + 1, comp.ident, "")
        parser(t, rest)
      // Data elements past the last defined one become TooManyElements at the lexer's element
      // number. They are added directly, since dataComp does not apply.
      case Nil if top =>
        while (lexer.currentType != ItemType.SEGMENT && lexer.currentType != ItemType.END) {
          if (lexer.hasData && lexer.currentType == ItemType.DATA_ELEMENT)
            elemErrors += ElemError(lexer.getElementNumber, 0, 0, TooManyElements, "", lexer.token)
          lexer.advance()
        }
      case Nil => extra(Set(rest), TooManyComponents, -1)
    }
    parser(comps.zipWithIndex, first)
  }

  /**
   * Both report at component 0 and take their position from dataComp.
   */
  override def repetitionError(comp: BaseCompositeComponent): Unit = elemError(TooManyRepetitions, 0, "", "")
  override def elementRepetitionError(comp: BaseElementComponent): Unit = elemError(TooManyRepetitions, 0, "", "")

  /**
   * Structure errors carry no element errors, and num is the absolute segment number that segError
   * makes relative to ST.
   */
  override def segmentError(tag: String, ident: String, error: ComponentErrors.ComponentError,
    state: ErrorStates.ErrorState, num: Int): Unit = segError(tag, num, error match {
      case ComponentErrors.MissingRequired => MissingMandatorySegment
      case ComponentErrors.UnknownSegment => SegmentNotInSet
      case ComponentErrors.OutOfOrderSegment => SegmentOutOfOrder
      case ComponentErrors.UnusedSegment => UnusedSegmentPresent
      case ComponentErrors.TooManyRepetitions => SegmentOverMaximum
      case ComponentErrors.TooManyLoops => LoopOverMaximum
    }, Nil)

  /**
   * Any exception from the lexer or the handler becomes a Failure and the partly filled root is
   * dropped. The loop ends when the current item is no longer a segment.
   */
  def parse(): Try[ValueMap] = Try {
    root.put(functionalAcksGenerated, new util.ArrayList[ValueMap])
    root.put(interchangeAcksGenerated, new util.ArrayList[ValueMap])
    root.put(interchangeAcksReceived, new util.ArrayList[ValueMap])
    root.put(errorListKey, new util.ArrayList[X12Error])
    root.put(transactionsMap, transactions)
    lexer.init()
    root.put(delimiterCharacters, lexer.getDelimiters)
    while (atSegment) {
      if (at("ISA")) parseInterchange()
      else {
        // A segment before any ISA is recorded at root level and discarded.
        addError(root, X12Error(here, lexer.token, false, ErrorType.INTERCHANGE_NOTE,
          InterchangeInvalidControlStructure.code, s"Segment ${lexer.token} outside an interchange",
          ErrorLevel.ROOT_LEVEL, 0, 0, null))
        lexer.discardSegment()
      }
    }
    root
  }

  /**
   * Stops at a listed tag or at the end of input.
   */
  private def skipTo(tags: Set[String]): Unit = while (atSegment && !tags.contains(lexer.token)) lexer.discardSegment()

  private def addError(map: ValueMap, error: X12Error): Unit = addToList(errorListKey, error, map)

  /**
   * A shallow copy without the error list, with each key pair's values exchanged.
   */
  private def swapped(map: ValueMap, pairs: (String, String)*): ValueMap = {
    val copy = new util.HashMap[String, Object](map)
    copy.remove(errorListKey)
    pairs.foreach { case (a, b) => swap(a, b, copy) }
    copy
  }

  // Interchange level

  private def parseInterchange(): Unit = {
    // ISA element errors only set note 024 and do not reject the interchange.
    val (map, errs) = envelope(ISASegment)
    isaMap = map
    interchangeId = getAs[Integer](interControlNumberHeaderKey, isaMap) match { case null => 0; case n => n.intValue }
    ackIsaMap = swapped(isaMap, interSenderQualKey -> interReceiverQualKey, interSenderInfoKey -> interReceiverInfoKey)
    // The generated envelope asks for no TA1 in return.
    ackIsaMap.put(interAckRequestedKey, "0")
    var note: InterchangeNoteCode = if (errs.nonEmpty) InterchangeInvalidContent else null
    var reject = false
    // A rejected ISA gets a TA1 with code R and the handler's note, and everything up to IEA or
    // the next ISA is skipped.
    handler.handleIsa(isaMap.asInstanceOf[util.Map[String, Any]]) match {
      case c: X12ParserConfig => config = c
      case X12HandlerInterchangeError(error, text) =>
        note = error
        reject = true
        interchangeError(error, text, true)
      case other => throw new IllegalStateException("Envelope handler returned " + other + " for ISA")
    }
    var groups = 0
    if (reject) skipTo(Set("IEA", "ISA"))
    else while (atSegment && !at("IEA") && !at("ISA")) lexer.token match {
      case "GS" =>
        groups += 1
        parseGroup()
      case "TA1" =>
        val (ta1, _) = envelope(segTA1)
        ta1.put(interchangeKey, isaMap)
        addToList(interchangeAcksReceived, ta1, root)
      case "ST" =>
        // Discards the set up to and including its SE, or up to the next envelope segment if no SE
        // comes first.
        interchangeError(InterchangeInvalidContent, "Transaction set outside a functional group", false)
        setId = null
        lexer.discardSegment()
        skipTo(Set("SE", "GS", "GE", "IEA", "ISA"))
        if (at("SE")) lexer.discardSegment()
      case tag =>
        interchangeError(InterchangeInvalidContent, s"Unexpected segment $tag in interchange", false)
        lexer.discardSegment()
    }
    if (at("IEA")) {
      val number = here
      val (iea, _) = envelope(IEASegment)
      // The control numbers are compared as Objects with equals. The groups count includes
      // rejected groups. Because of the else, only the first mismatch is noted.
      if (!reject && iea.get(interControlNumberTrailerKey) != isaMap.get(interControlNumberHeaderKey)) {
        note = InterchangeControlNumberMismatch
        interchangeError(note, "Interchange control number in trailer does not match header", false, number, "IEA")
      } else if (!reject && iea.get(interNumberOfGroupsKey) != Integer.valueOf(groups)) {
        note = InterchangeInvalidGroupCount
        interchangeError(note, "Number of groups in trailer does not match the count", false, number, "IEA")
      }
    } else {
      // An earlier note is kept as TA105, but the end-of-file error is recorded either way.
      if (note == null) note = InterchangeEndOfFile
      interchangeError(InterchangeEndOfFile, "Interchange trailer missing", false)
    }
    // A TA1 is generated when the interchange is rejected, has a note, or asks for an
    // acknowledgment ("1"). A clean interchange that asks gives A and 000.
    if (reject || note != null || "1" == isaMap.get(interAckRequestedKey)) {
      val ta1 = new util.HashMap[String, Object]
      ta1.put(segTA1.components(0).key, isaMap.get(interControlNumberHeaderKey))
      ta1.put(segTA1.components(1).key, isaMap.get(interDateKey))
      ta1.put(segTA1.components(2).key, isaMap.get(interTimeKey))
      val code = if (reject) AcknowledgedRejected else if (note != null) AcknowledgedErrors else AcknowledgedAccepted
      ta1.put(segTA1.components(3).key, code.code)
      ta1.put(segTA1.components(4).key, (if (note == null) InterchangeNoError else note).code)
      ta1.put(interchangeKey, ackIsaMap)
      addToList(interchangeAcksGenerated, ta1, root)
    }
  }

  /**
   * The defaults are evaluated at each call: the current segment number and tag.
   */
  private def interchangeError(note: InterchangeNoteCode, text: String, fatal: Boolean, number: Int = here,
    tag: String = if (atSegment) lexer.token else ""): Unit = {
    val error = X12Error(number, tag, fatal, ErrorType.INTERCHANGE_NOTE, note.code, text, ErrorLevel.INTERCHANGE_LEVEL,
      interchangeId, 0, null)
    addError(isaMap, error)
    addError(root, error)
  }

  // Group level

  /** Acknowledgment state of a set: its response map and whether it was accepted. */
  private case class SetResult(response: Option[ValueMap], accepted: Boolean)

  private def parseGroup(): Unit = {
    val (map, _) = envelope(GSSegment)
    gsMap = map
    groupId = getAs[Integer](groupControlNumberHeaderKey, gsMap) match { case null => 0; case n => n.intValue }
    // Kept so that a configuration the GS handler returns applies only within this group.
    val groupConfig = config
    // Unlike at ISA and ST, any other handler result is ignored, and the interchange configuration
    // stays.
    val rejected = handler.handleGs(gsMap.asInstanceOf[util.Map[String, Any]]) match {
      case c: X12ParserConfig =>
        config = c
        None
      case X12HandlerGroupError(error, text) =>
        groupError(error, text, true, here)
        Some(error)
      case _ => None
    }
    // Chosen per group from generate999. The empty version string only supplies the form.
    val ack = new X12AckSchema(X12AckSchema.acknowledgmentDef(ackSchema, config.generate999, EdiSchemaVersion(form, "")))
    val results = ListBuffer[SetResult]()
    val groupErrors = ListBuffer[GroupSyntaxError]()
    rejected.foreach(groupErrors += _)
    // A rejected group is skipped, but its GE is still read; the trailer checks are then turned
    // off.
    if (rejected.isDefined) skipTo(Set("GE", "IEA", "ISA", "GS"))
    else while (atSegment && !Set("GE", "GS", "IEA", "ISA").contains(lexer.token)) {
      if (at("ST")) results += parseSet(ack)
      else {
        interchangeError(InterchangeInvalidContent, s"Unexpected segment ${lexer.token} in group", false)
        lexer.discardSegment()
      }
    }
    // AK902 defaults to the counted sets and becomes GE01 when that is a number.
    var included = Integer.valueOf(results.size)
    if (at("GE")) {
      val number = here
      val (ge, _) = envelope(GESegment)
      ge.get(groupNumberOfSetsKey) match { case n: Integer => included = n; case _ => }
      // Both checks can fire for one GE, unlike the IEA checks.
      if (rejected.isEmpty && ge.get(groupControlNumberTrailerKey) != gsMap.get(groupControlNumberHeaderKey)) {
        groupErrors += GroupControlNumberMismatch
        groupError(GroupControlNumberMismatch, "Group control number in trailer does not match header", false, number)
      }
      if (rejected.isEmpty && ge.get(groupNumberOfSetsKey) != Integer.valueOf(results.size)) {
        groupErrors += GroupTransactionCountError
        groupError(GroupTransactionCountError, "Number of sets in trailer does not match the count", false, number)
      }
    } else {
      groupErrors += MissingGroupTrailer
      groupError(MissingGroupTrailer, "Functional group trailer missing", false, here)
    }
    addToList(functionalAcksGenerated, groupAck(ack, results.toList, groupErrors.toList, rejected.isDefined, included),
      root)
    config = groupConfig
  }

  private def groupError(error: GroupSyntaxError, text: String, fatal: Boolean, number: Int): Unit = {
    val err = X12Error(number, "GS", fatal, ErrorType.GROUP_SYNTAX, error.code, text, ErrorLevel.GROUP_LEVEL,
      interchangeId, groupId, null)
    addError(gsMap, err)
    addError(root, err)
  }

  /** The 997 or 999 for a group, shaped like a set map of the acknowledgment structure; included is GE01. */
  private def groupAck(ack: X12AckSchema, results: List[SetResult], errors: List[GroupSyntaxError],
    rejected: Boolean, included: Integer): ValueMap = {
    // Shaped like a parsed set map: the swapped ISA and GS, an ST with control number "0001", and
    // the heading values.
    val map = new util.HashMap[String, Object]
    map.put(interchangeKey, ackIsaMap)
    val gs = swapped(gsMap, groupApplicationSenderKey -> groupApplicationReceiverKey)
    gs.put(groupFunctionalIdentifierKey, ack.structure.group.getOrElse("FA"))
    map.put(groupKey, gs)
    val st = new util.HashMap[String, Object]
    st.put(setIdentifierCodeKey, ack.structure.ident)
    st.put(setControlNumberHeaderKey, "0001")
    map.put(setKey, st)
    map.put(structureId, ack.structure.ident)
    map.put(structureName, ack.structure.name)
    map.put(structureSchema, ack.structure)
    val heading = new util.HashMap[String, Object]
    map.put(structureHeading, heading)
    // AK1 repeats GS01, GS06 and GS08 of the received group.
    ack.add(heading, ack.ak1, ack.segmentMap(ack.ak1, gsMap.get(groupFunctionalIdentifierKey),
      gsMap.get(groupControlNumberHeaderKey), gsMap.get(groupVersionReleaseIndustryKey)))
    // Only sets that have a response get a set loop.
    results.foreach(_.response.foreach(ack.add(heading, ack.setLoop, _)))
    val accepted = results.count(_.accepted)
    // R if the group was rejected, if it had no sets but had errors, or if it had sets and none
    // was accepted. P if some sets were rejected. E if there were group errors or any set code
    // other than A. Otherwise A. For example, 3 sets with 2 accepted gives P, and 0 sets with no
    // errors gives A.
    val code = if (rejected || results.isEmpty && errors.nonEmpty || results.nonEmpty && accepted == 0) AcknowledgedRejected
      else if (accepted < results.size) AcknowledgedPartial
      else if (errors.nonEmpty || results.exists(_.response.exists(r => ack.setCode(r) != AcknowledgedAccepted.code)))
        AcknowledgedErrors
      else AcknowledgedAccepted
    // The code, then GE01, then the received count, then the accepted count, then up to five group
    // error codes.
    val values = List(code.code, included, Integer.valueOf(results.size), Integer.valueOf(accepted)) ::: errors.take(5).map(_.code)
    ack.add(heading, ack.ak9, ack.segmentMap(ack.ak9, values: _*))
    map
  }

  // Set level

  private var stNumber = 0
  private var inSet = false
  private val segErrors = ListBuffer[SegError]()

  /**
   * Segment positions count from ST as 1: ST at 10 and a segment at 14 give 4.
   */
  private def segError(tag: String, number: Int, code: SegmentSyntaxError, elems: List[ElemError]): Unit =
    if (inSet) segErrors += SegError(tag, number - stNumber + 1,
      loopIds.headOption.orNull, code, elems)

  /** The structure without the envelope segments it holds (those are read here), kept per structure. */
  private val bodies = mutable.Map[Structure, Structure]()
  /**
   * Cached per structure. Envelope references are removed because this class reads those segments,
   * areas left empty are dropped, and a structure without envelope references is used as it is.
   */
  private def body(struct: Structure): Structure = bodies.getOrElseUpdate(struct, {
    def isEnvelope(comp: StructureComponent) = comp match {
      case ref: ReferenceComponent => isEnvelopeSegment(ref.segment.tag)
      case _ => false
    }
    if (!struct.areas.values.exists(_.items.exists(isEnvelope))) struct
    else Structure(struct.ident, struct.name, struct.group, ListMap(struct.sections
      .map { case (area, seq) => (area, seq.items.filterNot(isEnvelope)) }.filter(_._2.nonEmpty)
      .map { case (area, items) => (area, struct.version.ediForm.sequence(items, None)) }: _*),
      struct.version)
  })

  private def parseSet(ack: X12AckSchema): SetResult = {
    // Taken before ST is read, so it is ST's own number.
    stNumber = here
    val (st, _) = envelope(STSegment)
    setId = getAs[String](setControlNumberHeaderKey, st)
    segErrors.clear()
    val setErrors = ListBuffer[TransactionSyntaxError]()
    var fatal = false
    val setMap = new util.HashMap[String, Object]
    // A handler error makes the set fatal and its body is discarded. A structure is parsed, with
    // inSet bracketing the body so that only body segments give SegErrors.
    handler.handleSt(st.asInstanceOf[util.Map[String, Any]]) match {
      case X12HandlerTransactionError(error, text) =>
        setErrors += error
        fatal = true
        addError(gsMap, X12Error(stNumber, "ST", true, ErrorType.TRANSACTION_SYNTAX, error.code, text,
          ErrorLevel.TRANSACTION_LEVEL, interchangeId, groupId, setId))
        discardStructure()
      case struct: Structure =>
        setMap.put(interchangeKey, isaMap)
        setMap.put(groupKey, gsMap)
        setMap.put(setKey, st)
        setMap.put(structureId, struct.ident)
        setMap.put(structureName, struct.name)
        inSet = true
        parseStructure(body(struct), true, setMap)
        inSet = false
        // Removes area maps that the body left empty.
        struct.areas.keys.map(sectionKey).foreach(k => if (Option(getAsMap(k, setMap)).exists(_.isEmpty)) setMap.remove(k))
      case other => throw new IllegalStateException("Envelope handler returned " + other + " for ST")
    }
    if (at("SE")) {
      // The count includes ST and SE: ST at 5 and SE at 12 give 8.
      val count = here - stNumber + 1
      val (se, _) = envelope(SESegment)
      if (!fatal && se.get(setNumberOfSegmentsKey) != Integer.valueOf(count)) setErrors += WrongSegmentCount
      if (!fatal && se.get(setControlNumberTrailerKey) != setId) setErrors += TransactionControlNumberMismatch
    } else setErrors += MissingTransactionTrailer
    val segFatal = segErrors.exists(e => fails(e.code) || e.elems.exists(x => fails(x.code)))
    // A set is rejected when it is fatal, when any segment or element code fails under fails, or
    // when it has any set error other than the count, which rejects only under countFail.
    val rejected = fatal || segFatal || setErrors.exists(e => e != WrongSegmentCount || config.countFail)
    val errors = getList[X12Error](errorListKey, setMap)
    for (e <- segErrors) {
      // Positions go back to absolute segment numbers. Each element error is also listed with its
      // segment tag and position.
      errors.add(X12Error(e.pos + stNumber - 1, e.tag, fails(e.code), ErrorType.SEGMENT_SYNTAX, e.code.code,
        e.code.text, ErrorLevel.TRANSACTION_LEVEL, interchangeId, groupId, setId))
      for (x <- e.elems) errors.add(X12Error(e.pos + stNumber - 1, e.tag, fails(x.code), ErrorType.ELEMENT_SYNTAX,
        x.code.code, s"${x.code.text} at ${e.tag}${x.pos}", ErrorLevel.TRANSACTION_LEVEL, interchangeId, groupId, setId))
    }
    for (e <- setErrors) errors.add(X12Error(stNumber, "ST", rejected, ErrorType.TRANSACTION_SYNTAX, e.code, e.text,
      ErrorLevel.TRANSACTION_LEVEL, interchangeId, groupId, setId))
    if (errors.isEmpty) setMap.remove(errorListKey)
    // Errors of a rejected set go to the group, and the set is not stored. An accepted set goes
    // under the version key made from GS08, then in the list for its set identifier.
    if (rejected) errors.asScala.foreach(addError(gsMap, _))
    else if (!setMap.isEmpty) {
      val version = getOrSet(form.versionKey(String.valueOf(gsMap.get(groupVersionReleaseIndustryKey))),
        () => new util.LinkedHashMap[String, Object], transactions)
      addToList(String.valueOf(st.get(setIdentifierCodeKey)), setMap, version)
    }
    val code = if (rejected) AcknowledgedRejected
      else if (segErrors.nonEmpty || setErrors.nonEmpty) AcknowledgedErrors else AcknowledgedAccepted
    // An accepted set gets no set loop unless ackAllSets is set. Only a 999 carries the
    // implementation convention in AK2/IK2.
    val response =
      if (code == AcknowledgedAccepted && !config.ackAllSets) None
      else {
        val loop = new util.HashMap[String, Object]
        ack.add(loop, ack.ak2, ack.segmentMap(ack.ak2, st.get(setIdentifierCodeKey), setId,
          if (ack.is999) st.get(setImplementationConventionKey) else null))
        if (config.reportDataErrors) segErrors.foreach { e =>
          val seg = new util.HashMap[String, Object]
          ack.add(seg, ack.ak3, ack.segmentMap(ack.ak3, e.tag, Integer.valueOf(e.pos), e.loop, e.code.code))
          e.elems.foreach { x =>
            // The element position comes first. A component position follows when there is a
            // component or a repetition (null when only the repetition is known), then the
            // repetition position. For example, pos 3 with rep 2 gives [3, null, 2], and pos 3
            // with comp 2 gives [3, 2].
            val position = List(Integer.valueOf(x.pos)) ++
              (if (x.comp > 0 || x.rep > 0) List(if (x.comp > 0) Integer.valueOf(x.comp) else null) else Nil) ++
              (if (x.rep > 0) List(Integer.valueOf(x.rep)) else Nil)
            // The reference number is sent only when it is all digits. The copy of the bad element
            // is cut to 99 characters.
            ack.add(seg, ack.ak4, ack.segmentMap(ack.ak4, position, if (x.ref.nonEmpty && x.ref.forall(_.isDigit))
              Integer.valueOf(x.ref) else null, x.code.code, if (x.value.isEmpty) null else x.value.take(99)))
          }
          ack.add(loop, ack.segLoop, seg)
        }
        // The set code followed by at most five set error codes.
        ack.add(loop, ack.ak5, ack.segmentMap(ack.ak5, code.code :: setErrors.take(5).map(_.code).toList: _*))
        Some(loop)
      }
    SetResult(response, !rejected)
  }

  /**
   * A missing required segment or element always fails. Other codes fail only under their config
   * flag. Any other code, such as SegmentHasErrors, never fails by itself; its element errors
   * decide.
   */
  private def fails(code: AckCodeBase): Boolean = code match {
    case MissingMandatorySegment | MissingRequiredElement => true
    case DataTooShort | DataTooLong => config.lengthFail
    case InvalidCharacter | InvalidDate | InvalidTime => config.charFail
    case TooManyElements | TooManyRepetitions | TooManyComponents => config.countFail
    case UnrecognizedSegment | SegmentNotInSet => config.unknownFail
    case SegmentOutOfOrder | UnexpectedSegment => config.orderFail
    case UnusedSegmentPresent | UnusedElementPresent => config.unusedFail
    case SegmentOverMaximum | LoopOverMaximum => config.occursFail
    case ConditionalRequiredMissing | ExclusionConditionViolated => config.syntaxFail
    case InvalidCodeValue => config.codeFail
    case _ => false
  }
}

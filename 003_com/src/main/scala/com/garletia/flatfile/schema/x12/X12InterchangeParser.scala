package com.garletia.flatfile.schema.x12

import java.io.InputStream
import java.nio.charset.Charset
import java.util

import scala.collection.mutable
import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.collection.JavaConverters._
import scala.util.Try

import com.garletia.flatfile.lexical.{ErrorHandler, LexerBase, TypeFormat}
import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile.lexical.x12.X12Constants.{ErrorLevel, ErrorType}
import com.garletia.flatfile.lexical.x12.X12Lexer
import com.garletia.flatfile.schema.{SchemaJavaDefs, SchemaJavaValues}
import com.garletia.flatfile.schema.model._

import X12Acknowledgment._
import X12SchemaDefs._
import SchemaJavaValues._

/**
 * Parses a stream of X12 interchanges. The envelope handler gives the parser configuration for each
 * interchange (or group) and the structure of each set, or rejects them. The result holds the
 * delimiters, the sets by version key and set id, a 997 or 999 per functional group, the TA1s
 * generated and received, and the errors. Problems with the input stream itself end in a Failure.
 * The 997 or 999 comes from the acknowledgment schema when given, else it is the built-in one.
 */
class X12InterchangeParser(in: InputStream, snip: Boolean, charSet: Charset, form: EdiForm,
  handler: X12EnvelopeHandler, ackSchema: Option[EdiSchema]) extends SchemaJavaDefs {

  /** Generates the built-in 997 or 999 of the form. */
  def this(in: InputStream, snip: Boolean, charSet: Charset, form: EdiForm, handler: X12EnvelopeHandler) =
    this(in, snip, charSet, form, handler, None)

  /** A segment as read: tag, number in the stream, elements of repetitions of components. */
  private case class Raw(tag: String, number: Int, elems: IndexedSeq[IndexedSeq[IndexedSeq[String]]])
  private case class ElemError(pos: Int, comp: Int, rep: Int, code: ElementSyntaxError, ref: String, value: String)
  private case class SegError(tag: String, pos: Int, loop: String, code: SegmentSyntaxError, elems: List[ElemError])

  private val lexer = new X12Lexer(in, charSet, -1)
  private var cur: Raw = _
  private var config: X12ParserConfig = _
  private val root: ValueMap = new util.HashMap[String, Object]
  private val transactions: ValueMap = new util.LinkedHashMap[String, Object]
  private var isaMap: ValueMap = _
  private var ackIsaMap: ValueMap = _
  private var gsMap: ValueMap = _
  private var interchangeId = 0
  private var groupId = 0
  private var setId: String = _

  /** Value conversion: formats read the token of this lexer; the first error they report is kept. */
  private var formatError: ErrorCondition = _
  private object valueLexer extends LexerBase(null) {
    def init(): Unit = ()
    def advance(): Unit = ()
  }
  valueLexer.setHandler(new ErrorHandler {
    def error(typ: TypeFormat, error: ErrorCondition, explain: String): Unit =
      if (formatError == null) formatError = error
  })

  def parse(): Try[ValueMap] = Try {
    root.put(functionalAcksGenerated, new util.ArrayList[ValueMap])
    root.put(interchangeAcksGenerated, new util.ArrayList[ValueMap])
    root.put(interchangeAcksReceived, new util.ArrayList[ValueMap])
    root.put(errorListKey, new util.ArrayList[X12Error])
    root.put(transactionsMap, transactions)
    lexer.init()
    root.put(delimiterCharacters, lexer.getDelimiters)
    read()
    while (cur != null) {
      if (cur.tag == "ISA") parseInterchange()
      else {
        addError(root, X12Error(cur.number, cur.tag, false, ErrorType.INTERCHANGE_NOTE,
          InterchangeInvalidControlStructure.code, s"Segment ${cur.tag} outside an interchange",
          ErrorLevel.ROOT_LEVEL, 0, 0, null))
        read()
      }
    }
    root
  }

  /** Reads the segment the lexer is on (null at the end) and moves the lexer to the next one. */
  private def read(): Unit = {
    if (lexer.currentType == ItemType.END) cur = null
    else {
      val tag = lexer.segmentTag
      val number = lexer.getSegmentNumber
      val elems = ArrayBuffer[ArrayBuffer[ArrayBuffer[String]]]()
      while (lexer.nextType != ItemType.SEGMENT && lexer.nextType != ItemType.END) {
        lexer.advance()
        lexer.currentType match {
          case ItemType.DATA_ELEMENT => elems += ArrayBuffer(ArrayBuffer(lexer.token))
          case ItemType.REPETITION => elems.last += ArrayBuffer(lexer.token)
          case _ => elems.last.last += lexer.token
        }
      }
      lexer.advance()
      cur = Raw(tag, number, elems)
    }
  }

  private def skipTo(tags: Set[String]): Unit = while (cur != null && !tags.contains(cur.tag)) read()

  private def addError(map: ValueMap, error: X12Error): Unit = addToList(errorListKey, error, map)

  private def swapped(map: ValueMap, pairs: (String, String)*): ValueMap = {
    val copy = new util.HashMap[String, Object](map)
    copy.remove(errorListKey)
    pairs.foreach { case (a, b) => swap(a, b, copy) }
    copy
  }

  // Interchange level

  private def parseInterchange(): Unit = {
    val (map, errs) = convertSegment(ISASegment, cur)
    isaMap = map
    interchangeId = getAs[Integer](interControlNumberHeaderKey, isaMap) match { case null => 0; case n => n.intValue }
    ackIsaMap = swapped(isaMap, interSenderQualKey -> interReceiverQualKey, interSenderInfoKey -> interReceiverInfoKey)
    ackIsaMap.put(interAckRequestedKey, "0")
    read()
    var note: InterchangeNoteCode = if (errs.nonEmpty) InterchangeInvalidContent else null
    var reject = false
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
    else while (cur != null && cur.tag != "IEA" && cur.tag != "ISA") cur.tag match {
      case "GS" =>
        groups += 1
        parseGroup()
      case "TA1" =>
        val (ta1, _) = convertSegment(segTA1, cur)
        ta1.put(interchangeKey, isaMap)
        addToList(interchangeAcksReceived, ta1, root)
        read()
      case "ST" =>
        interchangeError(InterchangeInvalidContent, "Transaction set outside a functional group", false)
        setId = null
        skipTo(Set("SE", "GS", "GE", "IEA", "ISA"))
        if (cur != null && cur.tag == "SE") read()
      case tag =>
        interchangeError(InterchangeInvalidContent, s"Unexpected segment $tag in interchange", false)
        read()
    }
    if (cur != null && cur.tag == "IEA") {
      val (iea, _) = convertSegment(IEASegment, cur)
      if (!reject && iea.get(interControlNumberTrailerKey) != isaMap.get(interControlNumberHeaderKey)) {
        note = InterchangeControlNumberMismatch
        interchangeError(note, "Interchange control number in trailer does not match header", false)
      } else if (!reject && iea.get(interNumberOfGroupsKey) != Integer.valueOf(groups)) {
        note = InterchangeInvalidGroupCount
        interchangeError(note, "Number of groups in trailer does not match the count", false)
      }
      read()
    } else {
      if (note == null) note = InterchangeEndOfFile
      interchangeError(InterchangeEndOfFile, "Interchange trailer missing", false)
    }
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

  private def interchangeError(note: InterchangeNoteCode, text: String, fatal: Boolean): Unit = {
    val error = X12Error(if (cur == null) 0 else cur.number, if (cur == null) "" else cur.tag, fatal,
      ErrorType.INTERCHANGE_NOTE, note.code, text, ErrorLevel.INTERCHANGE_LEVEL, interchangeId, 0, null)
    addError(isaMap, error)
    addError(root, error)
  }

  // Group level

  /** Acknowledgment state of a set: its response map and whether it was accepted. */
  private case class SetResult(response: Option[ValueMap], accepted: Boolean)

  private def parseGroup(): Unit = {
    val (map, _) = convertSegment(GSSegment, cur)
    gsMap = map
    groupId = getAs[Integer](groupControlNumberHeaderKey, gsMap) match { case null => 0; case n => n.intValue }
    read()
    val groupConfig = config
    val rejected = handler.handleGs(gsMap.asInstanceOf[util.Map[String, Any]]) match {
      case c: X12ParserConfig =>
        config = c
        None
      case X12HandlerGroupError(error, text) =>
        groupError(error, text, true)
        Some(error)
      case _ => None
    }
    val ack = new X12AckSchema(X12AckSchema.acknowledgmentDef(ackSchema, config.generate999, EdiSchemaVersion(form, "")))
    val results = ListBuffer[SetResult]()
    val groupErrors = ListBuffer[GroupSyntaxError]()
    rejected.foreach(groupErrors += _)
    if (rejected.isDefined) skipTo(Set("GE", "IEA", "ISA", "GS"))
    else while (cur != null && !Set("GE", "GS", "IEA", "ISA").contains(cur.tag)) {
      if (cur.tag == "ST") results += parseSet(ack)
      else {
        interchangeError(InterchangeInvalidContent, s"Unexpected segment ${cur.tag} in group", false)
        read()
      }
    }
    if (cur != null && cur.tag == "GE") {
      val (ge, _) = convertSegment(GESegment, cur)
      if (rejected.isEmpty && ge.get(groupControlNumberTrailerKey) != gsMap.get(groupControlNumberHeaderKey)) {
        groupErrors += GroupControlNumberMismatch
        groupError(GroupControlNumberMismatch, "Group control number in trailer does not match header", false)
      }
      if (rejected.isEmpty && ge.get(groupNumberOfSetsKey) != Integer.valueOf(results.size)) {
        groupErrors += GroupTransactionCountError
        groupError(GroupTransactionCountError, "Number of sets in trailer does not match the count", false)
      }
      read()
    } else {
      groupErrors += MissingGroupTrailer
      groupError(MissingGroupTrailer, "Functional group trailer missing", false)
    }
    addToList(functionalAcksGenerated, groupAck(ack, results.toList, groupErrors.toList, rejected.isDefined), root)
    config = groupConfig
  }

  private def groupError(error: GroupSyntaxError, text: String, fatal: Boolean): Unit = {
    val err = X12Error(if (cur == null) 0 else cur.number, "GS", fatal, ErrorType.GROUP_SYNTAX, error.code, text,
      ErrorLevel.GROUP_LEVEL, interchangeId, groupId, null)
    addError(gsMap, err)
    addError(root, err)
  }

  /** The 997 or 999 for a group, shaped like a set map of the acknowledgment structure. */
  private def groupAck(ack: X12AckSchema, results: List[SetResult], errors: List[GroupSyntaxError],
    rejected: Boolean): ValueMap = {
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
    ack.add(heading, ack.ak1, ack.segmentMap(ack.ak1, gsMap.get(groupFunctionalIdentifierKey),
      gsMap.get(groupControlNumberHeaderKey), gsMap.get(groupVersionReleaseIndustryKey)))
    results.foreach(_.response.foreach(ack.add(heading, ack.setLoop, _)))
    val accepted = results.count(_.accepted)
    val code = if (rejected || results.isEmpty && errors.nonEmpty || results.nonEmpty && accepted == 0) AcknowledgedRejected
      else if (accepted < results.size) AcknowledgedPartial
      else if (errors.nonEmpty || results.exists(_.response.exists(r => ack.setCode(r) != AcknowledgedAccepted.code)))
        AcknowledgedErrors
      else AcknowledgedAccepted
    val count = Integer.valueOf(results.size)
    val values = List(code.code, count, count, Integer.valueOf(accepted)) ::: errors.take(5).map(_.code)
    ack.add(heading, ack.ak9, ack.segmentMap(ack.ak9, values: _*))
    map
  }

  // Set level

  private var stNumber = 0
  private val segErrors = ListBuffer[SegError]()

  private def parseSet(ack: X12AckSchema): SetResult = {
    val (st, _) = convertSegment(STSegment, cur)
    stNumber = cur.number
    setId = getAs[String](setControlNumberHeaderKey, st)
    segErrors.clear()
    read()
    val setErrors = ListBuffer[TransactionSyntaxError]()
    var fatal = false
    val setMap = new util.HashMap[String, Object]
    handler.handleSt(st.asInstanceOf[util.Map[String, Any]]) match {
      case X12HandlerTransactionError(error, text) =>
        setErrors += error
        fatal = true
        addError(gsMap, X12Error(stNumber, "ST", true, ErrorType.TRANSACTION_SYNTAX, error.code, text,
          ErrorLevel.TRANSACTION_LEVEL, interchangeId, groupId, setId))
        skipTo(Set("SE", "ST", "GE", "GS", "IEA", "ISA"))
      case struct: Structure =>
        setMap.put(interchangeKey, isaMap)
        setMap.put(groupKey, gsMap)
        setMap.put(setKey, st)
        setMap.put(structureId, struct.ident)
        setMap.put(structureName, struct.name)
        parseStructure(struct, setMap)
      case other => throw new IllegalStateException("Envelope handler returned " + other + " for ST")
    }
    if (cur != null && cur.tag == "SE") {
      val (se, _) = convertSegment(SESegment, cur)
      if (!fatal && se.get(setNumberOfSegmentsKey) != Integer.valueOf(cur.number - stNumber + 1))
        setErrors += WrongSegmentCount
      if (!fatal && se.get(setControlNumberTrailerKey) != setId) setErrors += TransactionControlNumberMismatch
      read()
    } else setErrors += MissingTransactionTrailer
    val segFatal = segErrors.exists(e => fails(e.code) || e.elems.exists(x => fails(x.code)))
    val rejected = fatal || segFatal || setErrors.exists(e => e != WrongSegmentCount || config.countFail)
    val errors = getList[X12Error](errorListKey, setMap)
    for (e <- segErrors) {
      errors.add(X12Error(e.pos + stNumber - 1, e.tag, fails(e.code), ErrorType.SEGMENT_SYNTAX, e.code.code,
        e.code.text, ErrorLevel.TRANSACTION_LEVEL, interchangeId, groupId, setId))
      for (x <- e.elems) errors.add(X12Error(e.pos + stNumber - 1, e.tag, fails(x.code), ErrorType.ELEMENT_SYNTAX,
        x.code.code, s"${x.code.text} at ${e.tag}${x.pos}", ErrorLevel.TRANSACTION_LEVEL, interchangeId, groupId, setId))
    }
    for (e <- setErrors) errors.add(X12Error(stNumber, "ST", rejected, ErrorType.TRANSACTION_SYNTAX, e.code, e.text,
      ErrorLevel.TRANSACTION_LEVEL, interchangeId, groupId, setId))
    if (errors.isEmpty) setMap.remove(errorListKey)
    if (rejected) errors.asScala.foreach(addError(gsMap, _))
    else if (!setMap.isEmpty) {
      val version = getOrSet(form.versionKey(String.valueOf(gsMap.get(groupVersionReleaseIndustryKey))),
        () => new util.LinkedHashMap[String, Object], transactions).asInstanceOf[ValueMap]
      addToList(String.valueOf(st.get(setIdentifierCodeKey)), setMap, version)
    }
    val code = if (rejected) AcknowledgedRejected
      else if (segErrors.nonEmpty || setErrors.nonEmpty) AcknowledgedErrors else AcknowledgedAccepted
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
            val position = List(Integer.valueOf(x.pos)) ++
              (if (x.comp > 0 || x.rep > 0) List(if (x.comp > 0) Integer.valueOf(x.comp) else null) else Nil) ++
              (if (x.rep > 0) List(Integer.valueOf(x.rep)) else Nil)
            ack.add(seg, ack.ak4, ack.segmentMap(ack.ak4, position, if (x.ref.nonEmpty && x.ref.forall(_.isDigit))
              Integer.valueOf(x.ref) else null, x.code.code, if (x.value.isEmpty) null else x.value.take(99)))
          }
          ack.add(loop, ack.segLoop, seg)
        }
        ack.add(loop, ack.ak5, ack.segmentMap(ack.ak5, code.code :: setErrors.take(5).map(_.code).toList: _*))
        Some(loop)
      }
    SetResult(response, !rejected)
  }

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

  private def startTag(comp: StructureComponent): String = comp match {
    case r: ReferenceComponent => r.segment.tag
    case w: LoopWrapperComponent => w.open.tag
    case g: GroupBase => g.leadSegmentRef.segment.tag
  }

  private def leadSegment(comp: StructureComponent): Segment = comp match {
    case r: ReferenceComponent => r.segment
    case w: LoopWrapperComponent => w.open
    case g: GroupBase => g.leadSegmentRef.segment
  }

  /** Whether the segment read starts the component: the tag, and for a variant its values. */
  private def matches(comp: StructureComponent, raw: Raw): Boolean = startTag(comp) == raw.tag && (comp match {
    case w: LoopWrapperComponent => raw.elems.headOption.exists(_.head.head == w.groupId)
    case _ => leadSegment(comp) match {
      case v: VariantSegment => v.varValues.forall { case (i, c: BaseElementComponent) =>
        raw.elems.lift(i).exists(e => c.element.codeSet.contains(e.head.head) || c.value.contains(e.head.head))
      case _ => true }
      case _ => true
    }
  })

  private def isEnvelope(comp: StructureComponent) = comp match {
    case r: ReferenceComponent => form.isEnvelopeSegment(r.segment.tag)
    case _ => false
  }

  private def areaKey(area: String) = area match {
    case Structure.headingArea => structureHeading
    case Structure.detailArea => structureDetail
    case Structure.summaryArea => structureSummary
    case other => other
  }

  private def parseStructure(struct: Structure, setMap: ValueMap): Unit = {
    val areas = struct.areas.toList.sortBy(_._1)
    var later = areas
    for ((area, seq) <- areas) {
      later = later.tail
      val map = new util.HashMap[String, Object]
      val rest = later
      parseLevel(seq.items, map, r => rest.exists(_._2.items.exists(matches(_, r))), "")
      if (!map.isEmpty) setMap.put(areaKey(area), map)
    }
    val allTags = struct.segmentsUsed.map(_.tag)
    while (cur != null && !form.isEnvelopeSegment(cur.tag)) {
      segError(if (allTags.contains(cur.tag)) SegmentOutOfOrder else SegmentNotInSet, "")
      read()
    }
  }

  private def segError(code: SegmentSyntaxError, loop: String, elems: List[ElemError] = Nil, tag: String = null): Unit =
    segErrors += SegError(if (tag == null) cur.tag else tag, (if (cur == null) lexer.getSegmentNumber else cur.number) - stNumber + 1,
      Some(loop.takeWhile(_ != '_')).filter(_.nonEmpty).orNull, code, elems)

  private def store(map: ValueMap, comp: StructureComponent, key: String, value: ValueMap): Unit =
    if (comp.count == 1) map.put(key, value) else addToList(key, value, map)

  /** Parses the segments of one sequence into the map; returns on a segment that an enclosing level takes. */
  private def parseLevel(items: List[StructureComponent], map: ValueMap, outer: Raw => Boolean, loop: String): Unit = {
    var rem = items.filterNot(isEnvelope)
    val counts = mutable.Map[StructureComponent, Int]().withDefaultValue(0)
    def missing(comps: List[StructureComponent]): Unit = comps.foreach { c =>
      if (c.usage == MandatoryUsage && counts(c) == 0) segError(MissingMandatorySegment, loop, Nil, startTag(c))
    }
    var done = false
    while (!done && cur != null && !form.isEnvelopeSegment(cur.tag)) {
      val idx = rem.indexWhere(matches(_, cur))
      if (idx < 0) {
        if (outer(cur)) done = true
        else {
          segError(if (items.exists(matches(_, cur))) SegmentOutOfOrder else SegmentNotInSet, loop)
          read()
        }
      } else {
        missing(rem.take(idx))
        rem = rem.drop(idx)
        val comp = rem.head
        counts(comp) += 1
        val over = comp.count > 0 && counts(comp) > comp.count
        if (!comp.usage.userValue) segError(UnusedSegmentPresent, loop)
        comp match {
          case ref: ReferenceComponent =>
            if (over) segError(SegmentOverMaximum, loop)
            val (values, errs) = convertSegment(ref.segment, cur)
            if (errs.nonEmpty) segError(SegmentHasErrors, loop, errs)
            store(map, ref, ref.key, values)
            read()
            if (ref.count == 1) rem = rem.tail
          case wrap: LoopWrapperComponent =>
            read()
            val wrapped = wrap.wrapped
            while (cur != null && matches(wrapped, cur)) {
              val gmap = new util.HashMap[String, Object]
              parseLevel(wrapped.seq.items, gmap, r => r.tag == wrap.close.tag || matches(wrapped, r), wrapped.ident)
              store(map, wrapped, wrapped.key, gmap)
            }
            if (cur != null && cur.tag == wrap.close.tag) read()
            else segError(MissingMandatorySegment, loop, Nil, wrap.close.tag)
            rem = rem.tail
          case group: GroupBase =>
            if (over) segError(LoopOverMaximum, group.ident)
            val gmap = new util.HashMap[String, Object]
            val parentRem = rem
            parseLevel(group.seq.items, gmap, r => parentRem.exists(matches(_, r)) || outer(r), group.ident)
            store(map, group, group.key, gmap)
            if (group.count == 1) rem = rem.tail
        }
      }
    }
    missing(rem)
  }

  // Segment level

  private def convertValue(comp: BaseElementComponent, text: String, pos: Int, sub: Int, rep: Int,
    errs: ListBuffer[ElemError]): Object = {
    def error(code: ElementSyntaxError): Unit = errs += ElemError(pos, sub, rep, code, comp.element.ident, text)
    val flags = if (config == null) null else config.strChar.flags
    if (flags != null && text.exists(c => c >= flags.length || !flags(c))) error(InvalidCharacter)
    valueLexer.tokenBuilder.setLength(0)
    valueLexer.tokenBuilder.append(text)
    formatError = null
    val value = try comp.element.typeFormat.parse(valueLexer) catch {
      case _: Exception =>
        formatError = ErrorCondition.WRONG_TYPE
        text
    }
    if (formatError != null) error(elementError(formatError, comp.element.typeFormat.typeCode))
    else if (comp.element.codeSet.nonEmpty && !comp.element.codeSet.contains(text)) error(InvalidCodeValue)
    if (!comp.usage.userValue) error(UnusedElementPresent)
    value
  }

  /** Converts the segment read to its value map, with the element errors found (rules checked under SNIP). */
  private def convertSegment(seg: Segment, raw: Raw): (ValueMap, List[ElemError]) = {
    val map = new util.HashMap[String, Object]
    val errs = ListBuffer[ElemError]()
    val comps = seg.components.toIndexedSeq
    for ((reps, i) <- raw.elems.zipWithIndex if reps.exists(_.exists(_.nonEmpty))) {
      val pos = i + 1
      if (i >= comps.size) errs += ElemError(pos, 0, 0, TooManyElements, "", reps.head.head)
      else {
        val comp = comps(i)
        if (reps.size > 1 && (comp.count == 1 || comp.count > 0 && reps.size > comp.count))
          errs += ElemError(pos, 0, reps.size, TooManyRepetitions, "", "")
        val values = for ((parts, r) <- reps.zipWithIndex) yield {
          val rep = if (reps.size > 1) r + 1 else 0
          comp match {
            case e: BaseElementComponent =>
              if (parts.size > 1) errs += ElemError(pos, 2, rep, TooManyComponents, e.element.ident, parts(1))
              if (parts.head.isEmpty) null else convertValue(e, parts.head, pos, 0, rep, errs)
            case c: BaseCompositeComponent =>
              val cmap = if (comp.count == 1) map else new util.HashMap[String, Object]
              val subs = c.composite.components.toIndexedSeq
              for ((text, j) <- parts.zipWithIndex if text.nonEmpty) {
                if (j >= subs.size) errs += ElemError(pos, j + 1, rep, TooManyComponents, "", text)
                else subs(j) match {
                  case s: BaseElementComponent => cmap.put(s.key, convertValue(s, text, pos, j + 1, rep, errs))
                  case _ =>
                }
              }
              for ((s, j) <- subs.zipWithIndex if s.usage == MandatoryUsage && parts.lift(j).forall(_.isEmpty))
                errs += ElemError(pos, j + 1, rep, MissingRequiredElement, s.ident, "")
              cmap
          }
        }
        if (comp.count != 1) map.put(comp.key, new util.ArrayList[Object](values.filter(_ != null).asJava))
        else if (values.head != null && !(values.head eq map)) map.put(comp.key, values.head)
      }
    }
    for ((c, i) <- comps.zipWithIndex if c.usage == MandatoryUsage &&
      !raw.elems.lift(i).exists(_.exists(_.exists(_.nonEmpty))))
      errs += ElemError(i + 1, 0, 0, MissingRequiredElement, c.ident, "")
    if (snip) seg.rules.foreach(rule => rule.verify(map) match {
      case e: RuleError => errs += ElemError(e.comp.position, 0, 0,
        if (map.containsKey(e.comp.key)) ExclusionConditionViolated else ConditionalRequiredMissing, e.comp.ident,
        e.optionalCopyOfBadElement.getOrElse(""))
      case _ =>
    })
    (map, errs.toList)
  }
}

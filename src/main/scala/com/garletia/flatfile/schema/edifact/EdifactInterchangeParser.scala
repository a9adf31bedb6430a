/*
 * Reads an EDIFACT stream through an EdifactLexer, walking each UNB interchange, its UNG groups or
 * bare UNH messages, and their trailers, and collects the results in one root map. parse drives
 * parseInterchange, which calls parseGroup and parseMessage, which in turn call parseSegment and
 * parseCompList, with message bodies handed to parseStructure using the structure the envelope
 * handler returns for each UNH. Every error goes through report, which adds it to the error list
 * and also keeps it as a Problem for the CONTRL acknowledgment. The mutable fields (inMessage, the
 * start segment numbers, the references and the problem holders) are shared state that each
 * envelope method sets before its segments are read and clears afterwards, so report sees the
 * current position.
 */
package com.garletia.flatfile.schema.edifact

import java.io.InputStream
import java.nio.charset.Charset
import java.util

import com.garletia.flatfile.lexical.{ErrorHandler, TypeFormat}
import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile.lexical.edifact.EdifactConstants.SyntaxVersion
import com.garletia.flatfile.lexical.edifact.EdifactLexer
import com.garletia.flatfile.lexical.edifact.error.LexerError
import com.garletia.flatfile.lexical.edifact.error.builder.{ErrorBuilder, ReportBuilder}
import com.garletia.flatfile.schema.{DelimiterSchemaParser, SchemaJavaValues}
import com.garletia.flatfile.schema.model._
import com.garletia.ltmdata.StorageContext

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.util.Try

/**
 * Only explicitAck has a default, so callers may leave it out and get false; all eleven other
 * settings must be passed, and substitutionChar is a character code held as an Int.
 */
case class EdifactParserConfig(lengthFail:Boolean,//whether to fail if composite element length > max length
                               charFail:Boolean, //whether to fail if non-compliant characters found
                               countFail:Boolean,//whether to fail if element count mismatch requirements.
                               unknownFail:Boolean,//whether to fail if not present in schema
                               orderFail:Boolean,
                               unusedFail:Boolean,//whether to fail for unused segments or elements.
                               occursFail:Boolean,
                               enforceChars:Boolean,//enforceChars determines whether to print '?' for x12 and UNOA for edifact,
                               //or to print the raw input.
                               substitutionChar: Int,//the character to substitute in when enforcing chars
                               validateCodeset:Boolean,
                               explicitAck: Boolean = false)

object EdifactInterchangeParser {
  /** Settings in force until the envelope handler gives those of the interchange. */
  val defaultConfig = EdifactParserConfig(lengthFail = true, charFail = true, countFail = true, unknownFail = true,
    orderFail = true, unusedFail = false, occursFail = true, enforceChars = false, substitutionChar = -1,
    validateCodeset = true)
}

/**
 * Parses EDIFACT interchanges. The result map holds the delimiters, the accepted messages (by
 * version key and message type, each with its interchange and group header maps), the errors
 * (EdifactError) and a CONTRL acknowledgment for each interchange (unless explicitAck is set and
 * the UNB requests none). Errors are reported through ErrorBuilder, classified by ReportBuilder.
 */
class EdifactInterchangeParser(in: InputStream, charSet: Charset, handler: EdifactEnvelopeHandler)
  extends DelimiterSchemaParser(new EdifactLexer(in, charSet, -1), false, StorageContext.workingContext("edifact")) {

  import EdifactSchemaDefs._
  import EdifactAcknowledgment._

  /**
   * Typed view of the lexer handed to the superclass, needed for EDIFACT-only calls such as
   * restrict, getDelimiters and the element and component counters used by report.
   */
  val lexer: EdifactLexer = delimLexer.asInstanceOf[EdifactLexer]
  /**
   * Replaced only when handleUnb returns an EdifactParserConfig, so an interchange whose handler
   * returns an error keeps the settings of the previous interchange rather than the defaults.
   */
  var config: EdifactParserConfig = EdifactInterchangeParser.defaultConfig
  var currentSegment: Segment = null
  /**
   * Created in parse; report writes the error list into it, so no error may be reported before
   * parse has set it.
   */
  var rootMap: ValueMap = null

  /**
   * Lexer segment numbers taken at each header; messageStartSegment makes positions relative, e.g.
   * UNH read as segment 5 and an error in segment 7 gives position 7 - 5 + 1 = 3.
   */
  var interchangeSegmentNumber = 0
  var groupStartSegment = 0
  var messageStartSegment = 0
  var inInterchange = false
  var inGroup = false
  /**
   * Decides where report files a problem: inside a message it goes to the message's lists, outside
   * it only a fatal one is kept as interchangeProblem.
   */
  var inMessage = false
  /**
   * True only while parseElement reports a value missing from the element's code set.
   */
  var inCodeSet = false
  /**
   * Header references kept for checkTrailer and reset to "" once the trailer is checked.
   */
  var interchangeReference = ""
  var groupReference = ""
  var messageReference = ""
  /**
   * The UNH message type while a message is being parsed, None otherwise.
   */
  var currentMessage: Option[String] = None

  /** An error to acknowledge: its segment position (in the message, or of the service segment) and element. */
  private case class Problem(error: SyntaxError, position: Int, tag: String, element: Int, component: Int)

  /**
   * Cleared at each UNH; messageResponse turns these into UCS and UCD entries.
   */
  private val messageProblems = ListBuffer[Problem]()
  // an error in the message's own UNH or UNT
  private var messageProblem: Option[Problem] = None
  /**
   * Set by any fatal report inside the message; it keeps the message out of the accepted list and
   * marks its UCM as rejected.
   */
  private var messageRejected = false
  /**
   * Only the first fatal problem outside a message is kept; while it is set, none of the
   * interchange's messages are filed and the CONTRL carries no SG1.
   */
  private var interchangeProblem: Option[Problem] = None

  override def ediForm: EdiForm = EdiFact
  override def isEnvelopeSegment(ident: String): Boolean = EdiFact.isEnvelopeSegment(ident)
  override def segmentNumber: Int = lexer.getSegmentNumber

  /**
   * Lexer errors arrive here; fatalness is left to ReportBuilder's classification and the lexer's
   * current element position is recorded.
   */
  case object EdifactErrorHandler extends ErrorHandler {
    def error(typ: TypeFormat, error: ErrorCondition, explain: String): Unit =
      report(syntaxError(error), None, explain, true)
  }

  /**
   * Report an error at the current position; fatal None leaves it to the code (BaseError's
   * rule). A fatal error rejects the message, or outside a message the interchange.
   */
  private def report(error: SyntaxError, fatal: Option[Boolean], explain: String, inElement: Boolean): Unit = {
    // Without an element position no LexerError is built and the Problem gets element and
    // component 0, which later means a segment-level UCS02 entry rather than a UCD.
    val lexerError = if (inElement) new LexerError(explain, false, explain, lexer.getElementNumber,
      lexer.getComponentNumber, lexer.getSubComponentNumber, lexer.getRepetitionNumber, lexer.token,
      lexer.currentType) else null
    val kind = ReportBuilder.buildEdiError(error, this, lexerError)
    // An explicit fatal argument, usually from a config flag, overrides the classification's own
    // fatalness.
    val isFatal = fatal.getOrElse(kind.isFatal)
    val built = new ErrorBuilder().withSyntaxError(error).withErrorType(kind.getErrorType)
      .withErrorLevel(kind.getErrorLevel).withFatalness(isFatal).withLexerError(lexerError).buildError(this)
    addToList(SchemaJavaValues.errorListKey, built, rootMap)
    if (isFatal) logger.error(built.getErrorDetails) else logger.warn(built.getErrorDetails)
    // The component is the lexer's number plus one; putProblem and messageResponse write it only
    // when above 1, so the first component's value is left out.
    val (elem, comp) = if (inElement) (lexer.getElementNumber, lexer.getComponentNumber + 1) else (0, 0)
    if (inMessage) {
      val problem = Problem(error, segmentNumber - messageStartSegment + 1, segmentTag, elem, comp)
      // Errors in the message's own header or trailer belong in the UCM, not a UCS, and only the
      // first one is kept.
      if (segmentTag == segUNH.tag || segmentTag == segUNT.tag) {
        if (messageProblem.isEmpty) messageProblem = Some(problem)
      } else messageProblems += problem
      if (isFatal) messageRejected = true
    } else if (isFatal && interchangeProblem.isEmpty) {
      interchangeProblem = Some(Problem(error, 0, segmentTag, elem, comp))
    }
  }

  // a missing trailer is reported under its own tag, not the tag of the segment read before
  private def missingTrailer(trailer: Segment): Unit = {
    // Setting segmentTag first makes both the error and the Problem carry the trailer's tag.
    segmentTag = trailer.tag
    report(MissingValue, Some(true), "missing " + trailer.tag, false)
  }

  override def repetitionError(comp: BaseCompositeComponent): Unit = report(TooManyRepetitions, None, "too many repetitions", true)

  /**
   * Parses with the element's type format, then checks the code set only when validation is on,
   * the set is non-empty and a value was parsed; the lexer advances and the value is returned even
   * when it is outside the set.
   */
  override def parseElement(comp: BaseElementComponent): Object = {
    val value = comp.element.typeFormat.parse(lexer)
    val codes = comp.element.codeSet
    if (config.validateCodeset && codes.nonEmpty && value != null && !codes.contains(value.toString)) {
      inCodeSet = true
      report(InvalidValue, None, "value not in code set", true)
      inCodeSet = false
    }
    lexer.advance()
    value
  }

  /**
   * Matches components to lexer items recursively: first is the separator type expected before the
   * first component, rest the type before each later one (parseSegment passes DATA_ELEMENT for
   * both).
   */
  override def parseCompList(comps: List[SegmentComponent], first: ItemType, rest: ItemType, map: ValueMap): Unit = {
    // A composite counts as present with no data in the current item when the lexer's next item is
    // one level deeper, so a composite whose first part is empty is still parsed.
    def isPresent(comp: SegmentComponent): Boolean = lexer.hasData || (comp match {
      case _: BaseCompositeComponent => lexer.nextType == rest.nextLevel
      case _ => false
    })
    def missing(comp: SegmentComponent): Unit =
      if (comp.usage == Usage.MandatoryUsage) report(MissingValue, None, "missing required value " + comp.key, true)
    def parseOne(comp: SegmentComponent, typ: ItemType): Unit =
      if (isPresent(comp)) parseComponent(comp, typ, rest.nextLevel, map)
      else {
        missing(comp)
        lexer.advance()
      }
    def parseRest(remain: List[SegmentComponent]): Unit = remain match {
      case h :: t if lexer.currentType == rest =>
        parseOne(h, rest)
        parseRest(t)
      // Separators left over after the last component: one error, then every item at this level
      // and the one below is skipped.
      case Nil if lexer.currentType == rest =>
        report(TooManyConstituents, None, "too many values", true)
        while (lexer.currentType == rest || lexer.currentType == rest.nextLevel) lexer.advance()
      // No separator left, so each remaining component is absent and only mandatory ones are
      // reported.
      case h :: t =>
        missing(h)
        parseRest(t)
      case Nil =>
    }
    comps match {
      // If the first separator is not there, all components go through parseRest, which reports
      // the mandatory ones as missing.
      case h :: t if lexer.currentType == first =>
        parseOne(h, first)
        parseRest(t)
      case _ => parseRest(comps)
    }
  }

  override def parseSegment(segment: Segment, position: SegmentPosition): ValueMap = {
    val map = storageContext.newMap(segment.keys)
    currentSegment = segment
    segmentTag = segment.tag
    // Moves past the segment tag to its first element.
    lexer.advance()
    parseCompList(segment.components, ItemType.DATA_ELEMENT, ItemType.DATA_ELEMENT, map)
    lexer.currentType match {
      // Anything other than the next segment or end of input means data beyond the last component;
      // the rest of the segment is discarded.
      case ItemType.SEGMENT | ItemType.END =>
      case _ =>
        report(TooManyConstituents, None, "too many values", true)
        lexer.discardSegment()
    }
    map
  }

  override def segmentError(tag: String, ident: String, error: ComponentErrors.ComponentError,
    state: ErrorStates.ErrorState, num: Int): Unit = {
    // Structural errors from the superclass are mapped to syntax errors; a missing required
    // segment is always fatal, the others follow their config flags.
    segmentTag = tag
    error match {
      case ComponentErrors.MissingRequired => report(MissingValue, Some(true), error.text, false)
      case ComponentErrors.UnknownSegment => report(NotSupportedInPosition, Some(config.unknownFail), error.text, false)
      case ComponentErrors.OutOfOrderSegment => report(NotSupportedInPosition, Some(config.orderFail), error.text, false)
      case ComponentErrors.UnusedSegment => report(NotSupportedInPosition, Some(config.unusedFail), error.text, false)
      case ComponentErrors.TooManyRepetitions => report(TooManyRepetitions, Some(config.occursFail), error.text, false)
      case ComponentErrors.TooManyLoops => report(TooManyGroupRepetitions, Some(config.occursFail), error.text, false)
    }
    // When the superclass will not parse the segment, it is dropped here.
    if (state == ErrorStates.WontParse) lexer.discardSegment()
  }

  override def convertSectionControl: Option[Segment] = Some(segUNS)
  override def convertLoop: Option[Segment] = None

  /** Skip to the next envelope segment. */
  override def discardStructure(): Unit =
    // Stops at any envelope segment or when the lexer is no longer on a segment, e.g. at end of
    // input.
    while (lexer.currentType == ItemType.SEGMENT && !isEnvelopeSegment(lexer.token)) lexer.discardSegment()

  private def atTag(tag: String) = lexer.currentType == ItemType.SEGMENT && lexer.token == tag

  /**
   * A missing or non-numeric count gives -1, which never equals a count found, so checkTrailer
   * reports a mismatch.
   */
  private def intValue(key: String, map: ValueMap): Int = map.get(key) match {
    case n: Number => n.intValue
    case _ => -1
  }

  /** Check a trailer's count and reference against those found and the header's. */
  private def checkTrailer(count: Int, expected: Int, ref: String, headerRef: String): Unit = {
    // Both checks run, so one trailer can add two fatal errors.
    if (count != expected) report(ControlCountMismatch, Some(true), s"count $count, expected $expected", false)
    if (ref != headerRef) report(ReferencesDoNotMatch, Some(true), s"reference $ref, expected $headerRef", false)
  }

  private def handlerError(result: Object): Unit = result match {
    case EdifactHandlerError(error, text) => report(error, Some(true), text, false)
    case EdifactHandlerIdentityParamsError(error, text, location) =>
      report(error, Some(true), text, false)
      // the partner's S002 (sender) or S003 (recipient) id or qualifier
      interchangeProblem = interchangeProblem.map(_.copy(element = 2 + location.id / 2, component = 1 + location.id % 2))
    case _ =>
  }

  private def parseMessage(unb: ValueMap, ung: ValueMap, accepted: ListBuffer[ValueMap], responses: ListBuffer[ValueMap]): Unit = {
    inMessage = true
    // Per-message state is reset before UNH is read, so errors in UNH already count for this
    // message.
    messageStartSegment = segmentNumber
    messageProblems.clear()
    messageProblem = None
    messageRejected = false
    val msgMap = new util.HashMap[String, Object]
    val unh = parseSegment(segUNH, StartPosition)
    msgMap.putAll(unh)
    messageReference = text(msgRefKey, unh)
    currentMessage = Some(text(msgTypeKey, unh))
    handler.handleUnh(unh) match {
      case struct: Structure =>
        // True when the heading's first item refers to the UNH segment; parseStructure receives
        // the negation.
        val holdsUnh = struct.heading.exists(_.items.head match {
          case ref: ReferenceComponent => ref.segment.tag == segUNH.tag
          case _ => false
        })
        parseStructure(struct, !holdsUnh, msgMap)
      case result =>
        handlerError(result)
        // On a handler error the body is skipped up to the next envelope segment.
        discardStructure()
    }
    if (atTag(segUNT.tag)) {
      // Counted before UNT is read and including UNH and UNT, e.g. UNH as segment 10 and UNT as 14
      // gives 5.
      val count = segmentNumber - messageStartSegment + 1
      val unt = parseSegment(segUNT, StartPosition)
      checkTrailer(intValue(msgTrailerCountKey, unt), count, text(msgTrailerRefKey, unt), messageReference)
    } else missingTrailer(segUNT)
    // Each message map carries its interchange header and, in a group, its group header.
    msgMap.put(SchemaJavaValues.interchangeKey, unb)
    if (ung != null) msgMap.put(SchemaJavaValues.groupKey, ung)
    if (!messageRejected) accepted += msgMap
    // A response is added for every message, rejected or not.
    responses += messageResponse(unh)
    inMessage = false
    messageReference = ""
    currentMessage = None
  }

  /** A service segment error in a UCI or UCM: the error code, the segment tag and the element (S011) from position first on. */
  private def putProblem(problem: Option[Problem], prefix: String, first: Int, map: ValueMap): Unit = problem.foreach { p =>
    map.put(prefix + first, p.error.code)
    map.put(prefix + (first + 1), p.tag)
    if (p.element > 0) {
      map.put(prefix + (first + 2) + "01", Integer.valueOf(p.element))
      if (p.component > 1) map.put(prefix + (first + 2) + "02", Integer.valueOf(p.component))
    }
  }

  /** SG1 of a CONTRL: the UCM for the message, with a UCS for each segment in error and a UCD for each element. */
  private def messageResponse(unh: ValueMap): ValueMap = {
    val ucm = new util.HashMap[String, Object]
    ucm.put("UCM01", messageReference)
    (1 to 5).foreach(i => Option(unh.get("UNH020" + i)).foreach(ucm.put("UCM020" + i, _)))
    ucm.put("UCM03", (if (messageRejected) RejectedAction else AcknowledgedAction).code)
    putProblem(messageProblem, "UCM0", 4, ucm)
    val sg1 = new util.HashMap[String, Object]
    sg1.put(ucmKey, ucm)
    // groupBy loses order, so segments are sorted by position to emit one SG2 per segment in
    // message order.
    messageProblems.groupBy(_.position).toList.sortBy(_._1).foreach { case (pos, problems) =>
      val sg2 = new util.HashMap[String, Object]
      val ucs = new util.HashMap[String, Object]
      ucs.put("UCS01", Integer.valueOf(pos))
      // Only the first segment-level problem's code goes into UCS02; each element-level problem
      // gets its own UCD.
      problems.find(_.element == 0).foreach(p => ucs.put("UCS02", p.error.code))
      sg2.put(ucsKey, ucs)
      problems.filter(_.element > 0).foreach { p =>
        val ucd = new util.HashMap[String, Object]
        ucd.put("UCD01", p.error.code)
        ucd.put("UCD0201", Integer.valueOf(p.element))
        if (p.component > 1) ucd.put("UCD0202", Integer.valueOf(p.component))
        addToList(ucdKey, ucd, sg2)
      }
      addToList(sg2Key, sg2, sg1)
    }
    sg1
  }

  private def parseGroup(unb: ValueMap, accepted: ListBuffer[ValueMap], responses: ListBuffer[ValueMap]): Unit = {
    inGroup = true
    groupStartSegment = segmentNumber
    val ung = parseSegment(segUNG, StartPosition)
    groupReference = text(groupRefKey, ung)
    handlerError(handler.handleUng(ung))
    // Counts the group's messages for the UNE count check.
    var count = 0
    while (atTag(segUNH.tag)) {
      parseMessage(unb, ung, accepted, responses)
      count += 1
    }
    inMessage = false
    if (atTag(segUNE.tag)) {
      val une = parseSegment(segUNE, StartPosition)
      checkTrailer(intValue(groupTrailerCountKey, une), count, text(groupTrailerRefKey, une), groupReference)
    } else missingTrailer(segUNE)
    inGroup = false
    groupReference = ""
  }

  private def parseInterchange(messages: ValueMap, acks: util.List[ValueMap]): Unit = {
    inInterchange = true
    interchangeSegmentNumber = segmentNumber
    // Cleared per interchange while config is kept; an earlier stray segment's problem stays in
    // the error list only.
    interchangeProblem = None
    val unb = parseSegment(segUNBv4, StartPosition)
    interchangeReference = text(interControlRefKey, unb)
    val version = syntaxVersion(unb.get(interSyntaxVersionKey))
    if (version.isEmpty) report(SyntaxVersionNotSupported, Some(true), "syntax version", false)
    handler.handleUnb(unb) match {
      case cfg: EdifactParserConfig => config = cfg
      case result => handlerError(result)
    }
    // With enforceChars off, restrict gets null and -1.
    val allowed = if (config.enforceChars) allowedCharacters(text(interSyntaxIdentKey, unb)) else None
    lexer.restrict(allowed.orNull, if (allowed.isDefined) config.substitutionChar else -1)
    val accepted = ListBuffer[ValueMap]()
    val responses = ListBuffer[ValueMap]()
    var count = 0
    // Once both UNG and UNH have been seen, each later group or message reports the mix again.
    var kinds = Set[String]()
    while (lexer.currentType == ItemType.SEGMENT && !atTag(segUNZ.tag) && !atTag(segUNBv4.tag)) {
      val tag = lexer.token
      if (tag == segUNG.tag || tag == segUNH.tag) {
        kinds += tag
        if (kinds.size > 1) report(GroupsAndMessagesMixed, Some(true), "groups and messages mixed", false)
        if (tag == segUNG.tag) parseGroup(unb, accepted, responses) else parseMessage(unb, null, accepted, responses)
        // Groups, or messages outside groups, are counted for the UNZ check.
        count += 1
      } else {
        segmentTag = tag
        // Any other segment here is fatal and, being outside a message, rejects the interchange.
        report(InvalidOccurrence, Some(true), "segment " + tag, false)
        lexer.discardSegment()
      }
    }
    if (atTag(segUNZ.tag)) {
      val unz = parseSegment(segUNZ, StartPosition)
      checkTrailer(intValue(interTrailerCountKey, unz), count, text(interTrailerRefKey, unz), interchangeReference)
    } else missingTrailer(segUNZ)
    if (interchangeProblem.isEmpty) accepted.foreach { msg =>
      val vkey = EdiFact.versionKey(text(msgVersionKey, msg) + text(msgReleaseKey, msg))
      // LinkedHashMap keeps message types in order of first appearance per version key.
      val byType = getOrSet(vkey, () => new util.LinkedHashMap[String, Object], messages)
      addToList(text(msgTypeKey, msg), msg, byType)
    }
    if (!config.explicitAck || text(interAckRequestKey, unb) == "1") acks.add(acknowledgment(unb, version, responses))
    inInterchange = false
    interchangeReference = ""
  }

  /** CONTRL for an interchange, as a root map of its own (interchange header and messages). */
  private def acknowledgment(unb: ValueMap, version: Option[SyntaxVersion], responses: ListBuffer[ValueMap]): ValueMap = {
    val v4 = version.contains(SyntaxVersion.VERSION4)
    val ackUnb = new util.HashMap[String, Object]
    ackUnb.put(interSyntaxIdentKey, unb.get(interSyntaxIdentKey))
    // The version number is the enum ordinal plus one; "4" when the UNB version was not
    // recognized.
    ackUnb.put(interSyntaxVersionKey, version.map(v => String.valueOf(v.ordinal + 1)).getOrElse("4"))
    val uci = new util.HashMap[String, Object]
    uci.put("UCI01", interchangeReference)
    (1 to 4).foreach { i =>
      Option(unb.get("UNB020" + i)).foreach { v => ackUnb.put("UNB030" + i, v); uci.put("UCI020" + i, v) }
      Option(unb.get("UNB030" + i)).foreach { v => ackUnb.put("UNB020" + i, v); uci.put("UCI030" + i, v) }
    }
    uci.put("UCI04", (if (interchangeProblem.isDefined) RejectedAction else AcknowledgedAction).code)
    putProblem(interchangeProblem, "UCI0", 5, uci)
    val body = new util.HashMap[String, Object]
    body.put(uciKey, uci)
    // Message responses are sent only when the interchange itself was not rejected.
    if (interchangeProblem.isEmpty && responses.nonEmpty) body.put(sg1Key, new util.ArrayList[ValueMap](responses.asJava))
    val contrl = new util.HashMap[String, Object]
    contrl.put(msgTypeKey, contrlIdent)
    // A syntax version 4 interchange gets CONTRL version 4 release 1, any other gets D and 3.
    contrl.put(msgVersionKey, if (v4) "4" else "D")
    contrl.put(msgReleaseKey, if (v4) "1" else "3")
    contrl.put(msgAgencyKey, "UN")
    contrl.put(SchemaJavaValues.structureHeading, body)
    contrl.put(SchemaJavaValues.interchangeKey, ackUnb)
    val ack = new util.HashMap[String, Object]
    ack.put(SchemaJavaValues.interchangeKey, ackUnb)
    val byType = new util.HashMap[String, Object]
    addToList(contrlIdent, contrl, byType)
    val messages = new util.HashMap[String, Object]
    messages.put(EdiFact.versionKey(text(msgVersionKey, contrl) + text(msgReleaseKey, contrl)), byType)
    ack.put(messagesMap, messages)
    ack
  }

  /**
   * Parse failures surface as a Failure of the Try; the finally closes the lexer and swallows any
   * error from close.
   */
  def parse(): Try[ValueMap] = Try {
    try {
      rootMap = new util.HashMap[String, Object]
      val messages = new util.LinkedHashMap[String, Object]
      val acks = new util.ArrayList[ValueMap]
      // The handler is set and rootMap created before init, so errors raised during init reach
      // report.
      lexer.setHandler(EdifactErrorHandler)
      lexer.init()
      rootMap.put(SchemaJavaValues.delimiterCharacters, lexer.getDelimiters)
      while (lexer.currentType == ItemType.SEGMENT) {
        if (atTag(segUNBv4.tag)) parseInterchange(messages, acks)
        else {
          segmentTag = lexer.token
          report(InvalidOccurrence, Some(true), "segment outside interchange", false)
          lexer.discardSegment()
        }
      }
      // Each key is added only when it has content.
      if (!messages.isEmpty) rootMap.put(messagesMap, messages)
      if (!acks.isEmpty) rootMap.put(SchemaJavaValues.functionalAcksGenerated, acks)
      rootMap
    } finally {
      try lexer.close() catch {
        case _: Throwable =>
      }
    }
  }
}

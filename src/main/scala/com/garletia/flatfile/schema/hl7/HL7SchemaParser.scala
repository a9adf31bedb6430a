package com.garletia.flatfile.schema.hl7

import java.io.InputStream
import java.nio.charset.Charset
import java.util

import scala.collection.JavaConverters._
import scala.util.Try

import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile.lexical.{ErrorHandler, LexicalException, TypeFormat}
import com.garletia.ltmdata.StorageContext
import com.garletia.flatfile.schema.{DelimiterSchemaParser, SchemaJavaValues}
import com.garletia.flatfile.schema.hl7.HL7Acknowledgment._
import com.garletia.flatfile.schema.hl7.HL7Identity.HL7IdentityInformation
import com.garletia.flatfile.schema.model._

/**
 * Parser for one HL7 message. The MSH segment is read first (with the configured MSH definition)
 * and given to the envelope handler, which picks the message structure; the message is then parsed
 * with that structure. Composites are kept as maps under their field key, repeated fields as lists.
 * The result holds the delimiters, the structure id and name, the message data, the MSH data, the
 * errors found and the acknowledgment generated for the message (under the ACK structure's ident).
 */
class HL7SchemaParser(in: InputStream, charSet: Charset, handler: HL7EnvelopeHandler, config: HL7ParserConfig)
  extends DelimiterSchemaParser(new HL7Lexer(in, charSet, config.substitutionChar), false,
    StorageContext.workingContext("hl7")) {

  override def ediForm: EdiForm = HL7

  override def isEnvelopeSegment(ident: String): Boolean = HL7.isEnvelopeSegment(ident)

  val lexer: HL7Lexer = baseLexer.asInstanceOf[HL7Lexer]

  var rootMap: ValueMap = null
  var currentSegment: Segment = null
  var fatalError: Boolean = false
  private var messageMap: ValueMap = null
  private var errors: List[(HL7Error, String, Int)] = Nil

  private def depth(typ: ItemType): Int = typ match {
    case ItemType.SEGMENT => 0
    case ItemType.DATA_ELEMENT | ItemType.REPETITION => 1
    case ItemType.COMPONENT => 2
    case ItemType.SUB_COMPONENT => 3
    case _ => -1
  }

  /** Position of the field being parsed, for error locations. */
  private var currentField = 0
  /** Number of the segment being parsed. */
  private var currentNumber = 0

  private def addError(fatal: Boolean, code: ErrorCode, text: String, field: Int): Unit = {
    val (tag, number) = if (currentSegment != null) (currentSegment.tag, currentNumber)
      else (lexer.segmentTag(), lexer.getSegmentNumber)
    val detail = s"$text in segment $number ($tag)"
    if (fatal) {
      logger.error(detail)
      fatalError = true
    } else logger.warn(detail)
    val error = HL7Error(number, fatal, code, code.code, detail)
    addToList(SchemaJavaValues.errorListKey, error, rootMap)
    errors = (error, tag, field) :: errors
  }

  case object HL7ErrorHandler extends ErrorHandler {
    def error(typ: TypeFormat, error: ErrorCondition, explain: String): Unit = error match {
      case ErrorCondition.TOO_SHORT | ErrorCondition.TOO_LONG => addError(config.lengthFail, DataTypeError, explain, currentField)
      case _ => addError(config.charFail, DataTypeError, explain, currentField)
    }
  }

  private def missingValue(comp: SegmentComponent, field: Int): Unit =
    if (comp.usage == MandatoryUsage) {
      addError(config.requiredFail, RequiredFieldMissing, s"missing required value ${comp.key} '${comp.name}'", field)
    }

  /** Skips items that are part of the current one (finer than level). */
  private def skipParts(level: ItemType): Unit =
    while (depth(lexer.currentType) > depth(level)) lexer.advance()

  /**
   * Value of a component from the current item and its parts (the following items finer than
   * level): the element value, or a map of the composite's values; null when empty. Leaves the
   * lexer on the next item not finer than level.
   */
  private def parseValue(comp: SegmentComponent, level: ItemType): Object = comp match {
    case elem: BaseElementComponent =>
      val value = if (lexer.hasData) elem.element.typeFormat.parse(lexer) else null
      lexer.advance()
      skipParts(level)
      value
    case comp: BaseCompositeComponent =>
      val sub = if (depth(level) >= depth(ItemType.COMPONENT)) ItemType.SUB_COMPONENT else ItemType.COMPONENT
      val map = new util.HashMap[String, Object]
      parseCompList(comp.composite.components, level, sub, map)
      skipParts(level)
      if (map.isEmpty) null else map
  }

  /** Value of a component, checked for usage and repeats; a list for a repeatable field. */
  private def parseItem(comp: SegmentComponent, level: ItemType, map: ValueMap): Unit = {
    val value = if (comp.count != 1 && level == ItemType.DATA_ELEMENT) {
      val list = new util.ArrayList[Object]
      var more = true
      while (more) {
        val value = parseValue(comp, ItemType.REPETITION)
        if (value != null) list.add(value)
        more = lexer.currentType == ItemType.REPETITION
      }
      if (comp.count > 1 && list.size > comp.count) {
        addError(config.countFail, DataTypeError, s"too many repetitions of ${comp.key}", currentField)
      }
      if (list.isEmpty) null else list
    } else {
      val value = parseValue(comp, level)
      if (level == ItemType.DATA_ELEMENT && lexer.currentType == ItemType.REPETITION) {
        addError(config.countFail, DataTypeError, s"too many repetitions of ${comp.key}", currentField)
        while (lexer.currentType == ItemType.REPETITION) {
          lexer.advance()
          skipParts(ItemType.REPETITION)
        }
      }
      value
    }
    if (value != null) map.put(comp.key, value)
  }

  /**
   * Parses the components in order, the first from the current item (when there is one), the rest
   * from the following items of type rest; values past the last component are ignored. Required
   * values are checked for a segment, and for a composite when it has a value.
   */
  override def parseCompList(comps: List[SegmentComponent], first: ItemType, rest: ItemType, map: ValueMap): Unit = {
    def parser(remain: List[SegmentComponent], isFirst: Boolean): Unit = remain match {
      case h :: t if isFirst || lexer.currentType == rest =>
        if (rest == ItemType.DATA_ELEMENT) currentField = h.position
        parseItem(h, rest, map)
        parser(t, false)
      case _ =>
        while (lexer.currentType == rest) {
          lexer.advance()
          skipParts(rest)
        }
    }
    parser(comps, depth(lexer.currentType) > 0)
    if (!map.isEmpty || rest == ItemType.DATA_ELEMENT) {
      comps.foreach(c => if (!map.containsKey(c.key)) missingValue(c, if (rest == ItemType.DATA_ELEMENT) c.position else currentField))
    }
  }

  override def parseSegment(segment: Segment, position: SegmentPosition): ValueMap = {
    logger.trace("parsing segment " + segment.tag + " at position " + position)
    currentSegment = segment
    currentNumber = lexer.getSegmentNumber
    val map = new util.HashMap[String, Object]
    val comps = if (segment.tag == HL7SchemaDefs.mshKey) {
      map.put(segment.components.head.key, lexer.fieldSeparator.toString)
      segment.components.tail
    } else segment.components
    lexer.advance()
    parseCompList(comps, ItemType.DATA_ELEMENT, ItemType.DATA_ELEMENT, map)
    map
  }

  override def parseElement(comp: BaseElementComponent): Object = parseValue(comp, ItemType.DATA_ELEMENT)

  override def repetitionError(comp: BaseCompositeComponent): Unit =
    addError(config.countFail, DataTypeError, s"too many repetitions of ${comp.key}", currentField)

  override def convertSectionControl: Option[Segment] = None

  override def convertLoop: Option[Segment] = None

  override def segmentError(tag: String, ident: String, error: ComponentErrors.ComponentError,
    state: ErrorStates.ErrorState, num: Int): Unit = {
    error match {
      case ComponentErrors.UnknownSegment if config.segMatch.matcher(tag).matches() && state == ErrorStates.WontParse =>
        // extension segment: kept with its position in the message
        val ext = new util.HashMap[String, Object]
        ext.put(HL7SchemaDefs.extensionIdent, tag)
        ext.put(HL7SchemaDefs.extensionPosition, Integer.valueOf(lexer.getSegmentNumber))
        lexer.advance()
        HL7ParseHandler(lexer).parseSegment(ext)
        addToList(HL7SchemaDefs.extensionSegsKey, ext, messageMap)
      case _ =>
        currentSegment = null
        val fatal = error match {
          case ComponentErrors.MissingRequired => config.requiredFail
          case ComponentErrors.UnknownSegment => config.unknownFail
          case ComponentErrors.OutOfOrderSegment => config.orderFail
          case ComponentErrors.UnusedSegment => config.unusedFail
          case _ => config.occursFail
        }
        addError(fatal, SegmentSequenceError, s"${error.text}: $ident", -1)
        if (state == ErrorStates.WontParse) lexer.discardSegment()
    }
  }

  override def discardStructure(): Unit = {
    while (lexer.currentType != ItemType.END) lexer.discardSegment()
  }

  /** With ids given, the identity in the message must match one of them (null fields match any value). */
  private def checkIdentity(ids: Array[HL7IdentityInformation], id: => HL7IdentityInformation, what: String): Unit = {
    lazy val actual = id
    def matches(exp: HL7Identity.HierarchicDesignator, act: HL7Identity.HierarchicDesignator) = exp == null ||
      (exp.namespace == null || exp.namespace == act.namespace) && (exp.ident == null || exp.ident == act.ident) &&
        (exp.idType == null || exp.idType == act.idType)
    if (ids.nonEmpty && !ids.exists(exp => matches(exp.application, actual.application) &&
      matches(exp.facility, actual.facility))) {
      throw new LexicalException(s"Unknown $what $actual")
    }
  }

  /** Builds the acknowledgment for the message: MSH answering the message's MSH, MSA and ERRs. */
  private def buildAck(msh: ValueMap, mshSeg: Segment): ValueMap = {
    val ack = config.ackMessage
    val mshRef = HL7SchemaDefs.findRef(HL7SchemaDefs.mshKey, ack).get
    val ackMshSeg = mshRef.segment
    val ackMsh = new util.HashMap[String, Object](msh)
    swap(HL7SchemaDefs.mshSendingApplication(ackMshSeg).key, HL7SchemaDefs.mshReceivingApplication(ackMshSeg).key, ackMsh)
    swap(HL7SchemaDefs.mshSendingFacility(ackMshSeg).key, HL7SchemaDefs.mshReceivingFacility(ackMshSeg).key, ackMsh)
    val typeKey = HL7SchemaDefs.mshStructure(mshSeg).key
    val msgType = new util.HashMap[String, Object]
    msgType.put(HL7SchemaDefs.msgMessage(ackMshSeg).key, "ACK")
    msh.get(typeKey) match {
      case map: util.Map[_, _] =>
        val trigger = map.get(HL7SchemaDefs.msgTrigger(mshSeg).key).asInstanceOf[Object]
        if (trigger != null) msgType.put(HL7SchemaDefs.msgTrigger(ackMshSeg).key, trigger)
      case _ =>
    }
    ackMsh.remove(typeKey)
    ackMsh.put(HL7SchemaDefs.mshStructure(ackMshSeg).key, msgType)
    val ackmap = new util.HashMap[String, Object]
    ackmap.put(mshRef.key, ackMsh)

    val msa = new util.HashMap[String, Object]
    val code = if (fatalError) ApplicationReject else if (errors.nonEmpty) ApplicationError else ApplicationAccept
    msa.put(HL7SchemaDefs.msaAcknowledgmentCodeKey, code.code)
    val control = msh.get(HL7SchemaDefs.mshControlKey)
    if (control != null) msa.put(HL7SchemaDefs.msaMessageControlIdKey, control)
    ackmap.put(HL7SchemaDefs.findRef("MSA", ack).get.key, msa)

    val errRef = HL7SchemaDefs.findRef(HL7SchemaDefs.errsKey, ack).get
    val errSeg = errRef.segment
    def compKey(comp: BaseCompositeComponent, index: Int) = comp.composite.components(index).key
    def single(comp: SegmentComponent, value: Object): Object =
      if (comp.count == 1) value else new util.ArrayList[Object](util.Arrays.asList(value))
    // 2.5 and later: location, error code and severity in their own fields; before, the code is part of the location
    val v25 = errSeg.components.size > 3
    lazy val (locComp, codeComp) = if (v25) (HL7SchemaDefs.errLocation(errSeg), HL7SchemaDefs.errHL7ErrorCode(errSeg))
      else (HL7SchemaDefs.errCodeLoc(errSeg), HL7SchemaDefs.codeIdentifyingError(errSeg))
    val errs = errors.reverse.map { case (error, tag, field) =>
      val err = new util.HashMap[String, Object]
      val code = new util.HashMap[String, Object]
      val loc = new util.HashMap[String, Object]
      loc.put(compKey(locComp, 0), tag)
      loc.put(compKey(locComp, 1), java.math.BigDecimal.valueOf(error.segment))
      if (field > 0) loc.put(compKey(locComp, 2), java.math.BigDecimal.valueOf(field))
      code.put(compKey(codeComp, 0), error.errorType.code)
      code.put(compKey(codeComp, 1), error.errorType.text)
      code.put(compKey(codeComp, 2), "HL70357")
      if (v25) {
        err.put(codeComp.key, single(codeComp, code))
        err.put(HL7SchemaDefs.errSeverity(errSeg).key, if (error.fatal) "E" else "W")
      } else loc.put(codeComp.key, code)
      err.put(locComp.key, single(locComp, loc))
      err: ValueMap
    }
    if (errs.nonEmpty) ackmap.put(errRef.key, new util.ArrayList[ValueMap](errs.asJava))
    ackmap
  }

  /** Parses the message; any failure (such as no structure for the message) gives a Failure. */
  def parse(): Try[ValueMap] = Try {
    try {
      import SchemaJavaValues._
      rootMap = new util.HashMap[String, Object]
      rootMap.put(errorListKey, new util.ArrayList[Object])
      lexer.init()
      lexer.setHandler(HL7ErrorHandler)
      val msh = parseSegment(config.mshSegment, StartPosition)
      val struct = handler.handleMsh(msh)
      val mshSeg = HL7SchemaDefs.mshSegment(struct)
      checkIdentity(config.senderIds, HL7Identity.buildIdentityInformation(HL7SchemaDefs.mshSendingApplication(mshSeg),
        HL7SchemaDefs.mshSendingFacility(mshSeg), msh), "sender")
      checkIdentity(config.receiverIds, HL7Identity.buildIdentityInformation(HL7SchemaDefs.mshReceivingApplication(mshSeg),
        HL7SchemaDefs.mshReceivingFacility(mshSeg), msh), "receiver")

      // the message is parsed from its start again, now with its own structure
      rootMap.put(errorListKey, new util.ArrayList[Object])
      errors = Nil
      fatalError = false
      lexer.restart()
      segmentIndex = 0
      messageMap = new util.HashMap[String, Object]
      parseStructure(struct, true, messageMap)
      while (lexer.currentType == ItemType.SEGMENT) {
        segmentError(lexer.segmentTag(), lexer.segmentTag(), ComponentErrors.UnknownSegment, ErrorStates.WontParse, 0)
      }

      val mshData = getRequiredValueMap(HL7SchemaDefs.findRef(HL7SchemaDefs.mshKey, struct).get.key, messageMap)
      rootMap.put(delimiterCharacters, lexer.delimiters)
      rootMap.put(structureId, struct.ident)
      rootMap.put(structureName, struct.name)
      val data = new util.HashMap[String, Object]
      data.put(struct.ident, messageMap)
      rootMap.put(dataKey, data)
      rootMap.put(HL7SchemaDefs.mshKey, mshData)
      rootMap.put(config.ackMessage.ident, buildAck(mshData, mshSeg))
      rootMap
    } finally {
      try {
        lexer.close()
      } catch {
        case _: Throwable =>
      }
    }
  }
}

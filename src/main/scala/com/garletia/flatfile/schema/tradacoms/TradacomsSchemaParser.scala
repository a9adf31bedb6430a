/*
 * Parses a TRADACOMS interchange from a stream into nested maps of values, driving a TRADACOMS
 * lexer through the schema's segments. parse builds a root map holding the STX values and an error
 * list, reads STX and the first MHD, asks the envelope handler for a schema, then parseFile walks
 * each message from MHD to MTR, checking type, version, class order and segment count. Element
 * problems from the lexer's handler and segment problems from the base parser are logged and
 * appended to the error list as TradacomsError, with config flags deciding which are fatal. Broken
 * file structure throws LexicalException, which parse returns as a Failure, and the lexer is
 * closed in every case.
 */
package com.garletia.flatfile.schema.tradacoms

import java.io.InputStream
import java.nio.charset.Charset
import java.util

import com.garletia.ltmdata.StorageContext
import com.garletia.flatfile.lexical.{ErrorHandler, EdiConstants, LexicalException, TypeFormat}
import EdiConstants.ItemType
import com.garletia.flatfile.lexical.tradacoms.TradacomsLexer
import TradacomsSchemaDefs._
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.{SchemaJavaValues, DelimiterSchemaParser}
import ErrorHandler.ErrorCondition

import scala.beans.BeanProperty

import scala.collection.JavaConversions._
import scala.util.Try

/**
 * Each flag makes its kind of problem fatal: element length, unused segments, unknown segments,
 * and segments out of order.
 */
case class TradacomsParserConfig(lengthFail: Boolean, unusedFail: Boolean, unknownFail: Boolean, orderFail: Boolean)

/**
 * The segment number is the lexer's count when the error is recorded, and the getters let Java
 * callers read entries from the error list.
 */
case class TradacomsError(@BeanProperty segment: Int,
                          @BeanProperty fatal: Boolean,
                          @BeanProperty errorText: String) {
}

case class TradacomsSchemaParser(in: InputStream, charSet: Charset, envelopeHandler: TradacomsEnvelopeHandler, config: TradacomsParserConfig)
    extends DelimiterSchemaParser(new TradacomsLexer(in, charSet, -1), false, StorageContext.workingContext("tradacoms")) {

  override def ediForm = TradacomsForm

  override def isEnvelopeSegment(ident: String): Boolean = TradacomsForm.isEnvelopeSegment(ident)

  /**
   * The cast holds because the constructor passes a TradacomsLexer to the base parser.
   */
  val lexer = baseLexer.asInstanceOf[TradacomsLexer]

  var schema: EdiSchema = null
  var rootMap: ValueMap = null
  /**
   * Set by any fatal error that is logged; once it is true, parse leaves the file data out of the
   * root map.
   */
  var fatalError: Boolean = false

  /**
   * Read by the error messages to name the tag and the component at fault.
   */
  var currentSegment: Segment = null

  case object TradacomsErrorHandler extends ErrorHandler {

    /**
     * Too-short and too-long elements are fatal only when lengthFail is set; every other condition
     * is recoverable and keeps the lexer's explanation.
     */
    def error(typ: TypeFormat, error: ErrorCondition, explain: String): Unit = {
      error match {
        case ErrorCondition.TOO_SHORT => addElementError(config.lengthFail, "element too short")
        case ErrorCondition.TOO_LONG => addElementError(config.lengthFail, "element too long")
        case _ => addElementError(false, explain)
      }
    }

  }

  private def describeSegment: String = if (currentSegment != null) " (" + currentSegment.tag + ")" else ""

  private def describeError(fatal: Boolean): String = if (fatal) "fatal" else "recoverable"

  private def positionInMessage: String = "segment " + (segmentIndex + 1) + describeSegment

  /**
   * Applies only to element errors: element number 3 names the third component of currentSegment,
   * 0 gives "past end of segment", and a number beyond the component list gives "past end of
   * data".
   */
  private def describeComponent(incomp: Boolean): String = if (incomp) {
    if (lexer.getElementNumber == 0) {
      " past end of segment"
    } else {
      val index = lexer.getElementNumber - 1
      if (index < currentSegment.components.size) {
        val comp = currentSegment.components(index)
        " for component " + comp.key + ": '" + comp.name + "'"
      } else {
        " past end of data"
      }
    }
  } else ""

  private def logErrorInMessage(fatal: Boolean, incomp: Boolean, text: String): Unit = {
    val detail = describeError(fatal) + " message error: " + text + describeComponent(incomp) + " at " + positionInMessage
    if (fatal) {
      logger.error(detail)
      fatalError = true
    } else {
      logger.warn(detail)
    }
  }

  /**
   * Needs rootMap to be set, which parse does before anything is read.
   */
  private def addTradacomsError(fatal: Boolean, text: String) =
    addToList(SchemaJavaValues.errorListKey, TradacomsError(lexer.getSegmentNumber, fatal, text), rootMap)

  private def addElementError(fatal: Boolean, text: String) = {
    logErrorInMessage(fatal, true, text)
    addTradacomsError(fatal, text)
  }

  override def repetitionError(comp: BaseCompositeComponent): Unit = {
    addElementError(false, "too many repetitions")
  }

  override def parseElement(comp: BaseElementComponent): Object = {
    val result = comp.element.typeFormat.parse(lexer)
    lexer.advance()
    result
  }

  /**
   * The first type applies to the first component and the rest type to later ones; a composite
   * with no data still counts as present when the next item is at the composite's next level.
   */
  override def parseCompList(comps: List[SegmentComponent], first: EdiConstants.ItemType, rest: EdiConstants.ItemType, map: ValueMap): Unit = {

    def isPresent(comp: SegmentComponent): Boolean = {
      if (lexer.hasData) true
      else comp match {
        case comp: BaseCompositeComponent =>
          lexer.nextType() == rest.nextLevel
        case _ => false
      }
    }

    // An absent component is still consumed by advancing, and it is flagged only when its usage is
    // mandatory.
    def checkParse(comp: SegmentComponent, of: EdiConstants.ItemType): Unit = {
      if (isPresent(comp)) {
        parseComponent(comp, of, rest.nextLevel, map)
      } else {
        if (comp.usage == Usage.MandatoryUsage) addElementError(false, "missing required field")
        lexer.advance()
      }
    }

    // While the lexer sits on a rest-level item, components are taken in order, and surplus values
    // are logged and skipped but not added to the error list. Once the items run out, optional
    // components are dropped until the first mandatory one, which is flagged and ends the walk.
    def parseRest(remain: List[SegmentComponent]): Unit = {
      if (rest == lexer.currentType()) {
        remain match {
          case Nil =>
            logger.warn(describeError(false) + " message error: too many values present"
              + describeComponent(true) + " at " + positionInMessage)
            while (rest == lexer.currentType()) {
              lexer.advance()
            }
          case h :: t =>
            checkParse(h, rest)
            parseRest(t)
        }
      } else {
        remain match {
          case h :: t =>
            if (h.usage == Usage.MandatoryUsage) addElementError(false, "missing required field")
            else parseRest(t)
          case Nil =>
        }
      }
    }

    // Nothing is parsed unless the lexer is at the first-level type.
    comps match {
      case h :: t if first == lexer.currentType() =>
        checkParse(h, first)
        parseRest(t)
      case _ =>
    }
  }

  override def parseSegment(segment: Segment, position: SegmentPosition): ValueMap = {
    logger.trace("parsing segment " + segment.tag + " at position " + position)
    val map = storageContext.newMap(segment.keys)
    currentSegment = segment
    // Moves past the segment tag to its first element.
    lexer.advance()
    parseCompList(segment.components, EdiConstants.ItemType.DATA_ELEMENT, EdiConstants.ItemType.DATA_ELEMENT, map)
    // After the components the lexer must be at the next segment or at the end; any leftover
    // values are flagged and the rest of the segment is thrown away.
    lexer.currentType match {
      case ItemType.SEGMENT | ItemType.END => ;
      case _ =>
        addElementError(false, "too many values present")
        lexer.discardSegment()
    }
    logger.trace("now positioned at segment '" + lexer.segmentTag() + "'")
    map
  }

  override def segmentNumber: Int = segmentIndex + 1

  override def startSegment: Unit = {
    // The base start runs only when segmentIndex differs from the lexer's segment number, so a
    // second call at the same segment does nothing.
    if (segmentIndex != delimLexer.getSegmentNumber) super.startSegment
  }

  override def segmentError(tag: String, ident: String, error: ComponentErrors.ComponentError, state: ErrorStates.ErrorState, num: Int): Unit = {

    def addError(fatal: Boolean, text: String) = {
      logErrorInMessage(fatal, false, text + ": " + ident)
      addTradacomsError(fatal, text)
    }

    // A missing required segment is always fatal; the other three kinds follow their config flags.
    error match {
      case ComponentErrors.MissingRequired => addError(true, "required segment missing")
      case ComponentErrors.UnknownSegment => addError(config.unknownFail, "unknown segment")
      case ComponentErrors.OutOfOrderSegment => addError(config.orderFail, "segment out of order")
      case ComponentErrors.UnusedSegment => addError(config.unusedFail, "unused segment present")
      case _ =>
    }
    state match {
      // A segment that won't parse is skipped so that parsing can go on at the next one.
      case ErrorStates.WontParse => lexer.discardSegment()
      case _ => ;
    }
  }

  override def convertSectionControl = None

  override def convertLoop = None

  /**
   * Throws segments away until the lexer reports END.
   */
  override def discardStructure: Unit = {
    while (lexer.currentType() != EdiConstants.ItemType.END) {
      lexer.discardSegment()
    }
  }

  /**
   * STX is read here before parse installs the error handler on the lexer.
   */
  def init(data: ValueMap): Unit = {
    lexer.init()
    segmentTag = segSTX.tag
    currentSegment = segSTX
    parseCompList(currentSegment.components, EdiConstants.ItemType.DATA_ELEMENT, EdiConstants.ItemType.DATA_ELEMENT, data)
  }

  /**
   * Because the throw makes the result type Nothing, callers can write "return fileError(...)"
   * inside an Int method.
   */
  private def fileError(text: String) = {
    logErrorInMessage(true, false, text)
    throw new LexicalException(text + " " + positionInMessage)
  }

  private def parseFile(schema: EdiSchema, firstMhd: ValueMap, fileMap: ValueMap): Int = {

    // Here seq is the class of the previous message and count the number of messages so far.
    // Starting with seq 0 means the first message must be class 1; after that class 2 may follow 1
    // or repeat, while 1 after 2, or 3 after 1, fails.
    def parser(seq: Int, mhd: ValueMap, count: Int): Int = {
      val msgType = getRequiredString(mhdMsgTypeKey, mhd)
      val struct = schema.structures.get(msgType) match {
        case Some(s) => s
        case _ => return fileError("Unknown message type '" + msgType + "'")
      }
      val msgOrder = struct.group match {
        case Some(v) => v.toInt
        case _ => return fileError("Missing required class for structure '" + msgType + "'")
      }
      val version = getRequiredInt(mhdMsgVersionKey, mhd).toString
      // The structure name holds the file name of fileNameLength characters, one separator, then
      // the version; for example, with length 6 the name "ABCDEF:9" gives "9".
      if (version != struct.name.substring(fileNameLength + 1)) {
        fileError("Message version " + version + " doesn't match schema")
      }
      // messages of class 2 may repeat
      val multi = msgOrder == 2
      if (msgOrder < seq || (msgOrder == seq && !multi) || msgOrder > seq + 1) {
        fileError("Message type '" + msgType + "' out of order")
      }
      val startSeg = segmentIndex
      val msgMap = new util.HashMap[String, Object]()
      parseStructure(struct, true, msgMap)
      // Only class 2 messages can repeat, so they pile up in a list under their type, while the
      // others are stored once.
      if (multi) getList(msgType, fileMap).asInstanceOf[java.util.List[ValueMap]].add(msgMap)
      else fileMap.put(msgType, msgMap)
      val mtrMap = parseSegment(segMTR, StartPosition)
      val expectCount = getRequiredInt(mtrNumSegsKey, mtrMap)
      // Counts from the MHD's index through the MTR inclusive, so indexes 1 and 5 give 5.
      val actCount = segmentIndex - startSeg + 1
      if (expectCount != actCount) {
        fileError("Number of segments in message wrong (expected " + expectCount + ", found " + actCount + ")")
      }
      // The loop stops at the end of input or at any segment other than MHD.
      if (lexer.currentType() != EdiConstants.ItemType.SEGMENT) return count
      if (lexer.token() != segMHD.tag) return count
      startSegment
      val map = parseSegment(segMHD, StartPosition)
      parser(msgOrder, map, count + 1)
    }

    parser(0, firstMhd, 1)
  }

  /**
   * Errors, fileError among them, come back as Failure; failures while closing the lexer are
   * ignored.
   */
  def parse: Try[ValueMap] = Try {
    try {
      import SchemaJavaValues._

      val stxMap = new java.util.HashMap[String, Object]()
      // The root map holds the error list from the start, so errors in STX and the first MHD are
      // listed too.
      rootMap = new util.HashMap[String, Object]()
      rootMap.put(stxKey, stxMap)
      rootMap.put(errorListKey, new util.ArrayList[Object]())
      init(stxMap)
      lexer.setHandler(TradacomsErrorHandler)
      startSegment
      val mhdMap = parseSegment(segMHD, StartPosition)
      val msgType = getRequiredString(mhdMsgTypeKey, mhdMap)
      val msgVersion = getRequiredInt(mhdMsgVersionKey, mhdMap)

      // The handler can pick a schema from the STX values and the first message's type and
      // version.
      schema = envelopeHandler.handleFile(stxMap, msgType, msgVersion)
      val struct = schema.structures(msgType)

      val fileMap = new util.HashMap[String, Object]()
      // The first fileNameLength characters of the schema version give the key for the file data
      // and the structure id.
      val fileName = schema.ediVersion.version.substring(0, fileNameLength)

      parseFile(schema, mhdMap, fileMap)
      // After a fatal error the root map still holds STX and the error list, but no file data.
      if (!fatalError) {
        rootMap.put(SchemaJavaValues.structureId, fileName)
        rootMap.put(fileName, fileMap)
      }
      rootMap
    } finally {
      try {
        lexer.close()
      } catch {
        case ex: Throwable => ;
      }
    }
  }
}

/**
 * Chooses the schema for a file, and can throw LexicalException to reject it.
 */
trait TradacomsEnvelopeHandler {
  @throws(classOf[LexicalException])
  def handleFile(map: util.Map[String, Object], msgType: String, msgVersion: Int): EdiSchema
}

/** Envelope handler that uses one schema for every file. */
class DefaultTradacomsEnvelopeHandler(schema: EdiSchema) extends TradacomsEnvelopeHandler {
  /**
   * Ignores its arguments and returns the schema it was built with.
   */
  def handleFile(map: util.Map[String, Object], msgType: String, msgVersion: Int): EdiSchema = schema
}

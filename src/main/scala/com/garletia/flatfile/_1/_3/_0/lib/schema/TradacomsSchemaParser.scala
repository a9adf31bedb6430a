/*
 * Parses a Tradacoms interchange from a stream into nested java.util maps. parse reads the STX
 * header and the first MHD header, then asks the envelope handler for the schema that matches the
 * message type and version. parser then walks each message, recursing once per following MHD.
 * parseSegment and parseCompList move the shared lexer through each segment. Recoverable problems
 * are logged and added to the error list in rootMap, while fatal ones set fatalError; file-level
 * ones also throw, which makes parse return a Failure.
 */
package com.garletia.flatfile._1._3._0.lib.schema

import java.io.InputStream
import java.nio.charset.Charset
import java.util

import com.garletia.flatfile._1._3._0.lib.lexical.{ EdiConstants, ErrorHandler, LexicalException, TradacomsLexer, TypeFormat }
import com.garletia.flatfile._1._3._0.lib.lexical.EdiConstants.ItemType._
import com.garletia.flatfile._1._3._0.lib.schema.model._
import com.garletia.ltmdata._1._3._0.lib.StorageContext

import scala.util.Try

/**
 * Parser for Tradacoms files.
 *
 * @param in     input to parse
 * @param evnhand handler for Envelope segments
 */
case class TradacomsSchemaParser(
  in: InputStream,
  charSet: Charset,
  evnhand: TradacomsEnvelopeHandler,
  config: TradacomsParserConfig
)
extends DelimiterSchemaParser(new TradacomsLexer(
  in,
  charSet,
  -1),
  false,
  StorageContext.workingContext("tradacoms")) {
  import ErrorHandler.ErrorCondition._
  import TradacomsSchemaDefs._

  /**
   * The base lexer is cast to its Tradacoms type for element, component and repetition positions
   * and for segment discarding.
   */
  val lexer = baseLexer.asInstanceOf[TradacomsLexer]

  // The schema requested by the file contents
  var schema: EdiSchema = null

  /**
   * Holds the result and the error list, and is created in parse only after STX and the first MHD
   * are read.
   */
  var rootMap: util.Map[String, AnyRef] = null

  /**
   * Set by any fatal error; parse then leaves the file data and structure id out of rootMap.
   */
  var fatalError: Boolean = false

  /**
   * Segment definition used to name the segment and component in error text, set by init and
   * parseSegment.
   */
  var currentSegment: Segment = null

  override def ediForm = Tradacoms

  override def isEnvelopeSegment(ident: String) =
    Tradacoms.isEnvelopeSegment(ident)

  private def describeSegment =
    if (currentSegment == null)
      ""
    else
      s" (${currentSegment.tag})"

  private def describeError(fatal: Boolean) =
    if (fatal)
      "fatal"
    else
      "recoverable"

  /**
   * For example, segmentIndex 4 while in MHD gives "segment 5 (MHD)".
   */
  private def positionInMessage =
    s"segment ${segmentIndex + 1}${describeSegment}"

  /**
   * When incomp is false this adds nothing. If the element number is 0, no element has been
   * reached yet. Otherwise element number 3 maps to index 2, which is the third defined component.
   * An index beyond the definition reads as past end of data.
   */
  private def describeComponent(incomp: Boolean) = {
    if (incomp)
      if (lexer.getElementNumber() == 0)
        " past end of segment"
      else {
        val index = lexer.getElementNumber() - 1
        if (index < currentSegment.components.size) {
          val comp = currentSegment.components(index)
          s" for component ${comp.key}: '${comp.name}'"
        } else
          " past end of data"
      }
    else
      ""
  }

  private def logErrorInMessage(fatal: Boolean, incomp: Boolean, text: String): Unit = {
    val detail = s"${describeError(fatal)} message error: $text${describeComponent(incomp)} at ${positionInMessage}"
    if (fatal) {
      logger.error(detail)
      fatalError = true
    } else {
      logger.warn(detail)
    }
  }

  /**
   * Records the lexer's segment number with the error so it can be located in the input.
   */
  private def addTradacomsError(fatal: Boolean, text: String) =
    addToList(
      SchemaJavaValues.errorListKey,
      TradacomsError(lexer.getSegmentNumber(), fatal, text),
      rootMap
    )

  /**
   * Logs the error with the current component and position, then records it in the error list.
   */
  private def addElementError(fatal: Boolean, text: String) = {
    logErrorInMessage(fatal, true, text)
    val err = new util.HashMap[String, AnyRef]()
    val elnum = lexer.getElementNumber() + 1
    val compnum =
      if (lexer.getComponentNumber() <= 0) {
        if (lexer.nextType() == COMPONENT)
          lexer.getComponentNumber() + 1
        else
          -1
      } else
        lexer.getComponentNumber() + 1

    val repnum =
      if (lexer.getRepetitionNumber() > 0)
        lexer.getRepetitionNumber() + 1
      else
        -1
    addTradacomsError(
      fatal,
      text
    )
  }
  protected def repetitionError(comp: BaseCompositeComponent): Unit = {
    addElementError(false, "too many repetitions")
  }
  /**
   * Parse an element using its TypeFormat.
   */
  protected def parseElement(comp: BaseElementComponent): Object = {
    // The element's type format reads the current token, and advance moves past it so the next
    // component starts on fresh input.
    val result = comp.element.typeFormat.parse(lexer)
    lexer.advance()
    result
  }

  /**
   * Parse a list of components. This only does something at the top
   * recursive level, because we advance the lexer when we get to the
   * element level.
   */
  protected def parseCompList(
    comps: List[SegmentComponent],
    first: EdiConstants.ItemType,
    rest: EdiConstants.ItemType,
    map: util.Map[String, AnyRef]
  ): Unit = comps match {
    // Does nothing unless the lexer sits on the delimiter expected before the first component.
    case h :: t => {
      val tpe = lexer.currentType()
      if (first == tpe) {
        def isPresent(comp: SegmentComponent) =
          // A composite with no data of its own still counts as present when a sub-level delimiter
          // follows, so its sub-components are parsed.
          lexer.hasData() || comp.isInstanceOf[BaseCompositeComponent] && lexer.nextType() == rest.nextLevel()

        def checkParse(comp: SegmentComponent, of: EdiConstants.ItemType): Unit =
          if (isPresent(comp)) {
            parseComponent(comp, of, rest.nextLevel(), map)
          } else {
            // An absent optional component is skipped silently; an absent mandatory one is
            // recoverable. Either way the lexer advances past the empty slot.
            if (comp.usage == Usage.MandatoryUsage)
              addElementError(false, "missing required field")
            lexer.advance()
          }

        def parseRest(remain: List[SegmentComponent]): Unit = {
          // Each further delimiter of the expected kind consumes one more component definition.
          if (rest == lexer.currentType())
            remain match {
              case h :: t => {
                checkParse(h, rest)
                parseRest(t)
              }
              case Nil => {
                // When values remain after the definitions run out, a warning is logged and every
                // remaining value at this level is skipped.
                logger.warn(s"${describeError(false)} message error: too many values present${describeComponent(true)} at ${positionInMessage}")
                while (rest == lexer.currentType())
                  lexer.advance()
              }
            }
          else
            remain match {
              case h :: t => {
                // Once the data ends, trailing definitions are checked. Optional ones are passed
                // over, and the first mandatory one raises an error and ends the check.
                if (h.usage == Usage.MandatoryUsage)
                  addElementError(false, "missing required field")
                else
                  parseRest(t)
              }
              case Nil => {}
            }

        }

        checkParse(h, first)
        parseRest(t)
      }
    }
    case Nil => {}
  }

  protected def parseSegment(
    segment: Segment,
    position: SegmentPosition
  ): util.Map[String, AnyRef] = {
    if (logger.isTraceEnabled())
      logger.trace(s"parsing segment ${segment.tag} at position ${position}")
    val map = storageContext.newMap[String](segment.keys)
    currentSegment = segment
    // Moves past the segment tag so the lexer sits on the first data element.
    lexer.advance()
    parseCompList(segment.components, DATA_ELEMENT, DATA_ELEMENT, map)
    // After the components, the lexer must be at the next segment or the end. Anything left is
    // extra data, so it is reported and the rest of the segment is dropped.
    lexer.currentType() match {
      case SEGMENT | END => {}
      case _ => {
        addElementError(false, "too many values present")
        lexer.discardSegment()
      }
    }
    if (logger.isTraceEnabled())
      logger.trace(s"now positioned at segment '${lexer.segmentTag()}'")

    map
  }

  def segmentNumber: Int = {
    segmentIndex + 1
  }

  protected def startSegment(): Unit = {
    // Starts a segment through the base class only when segmentIndex differs from the lexer's
    // segment number, so a repeated call for the same segment does nothing more.
    if (segmentIndex != delimLexer.getSegmentNumber())
      super.startSegment()
  }

  protected def segmentError(
    tag: String,
    ident: String,
    error: ComponentErrors.ComponentError,
    state: ErrorStates.ErrorState,
    num: Int
  ): Unit = {
    import ComponentErrors._

    error match {
      // Whether unknown, out-of-order or unused segments are fatal comes from config. A missing
      // required segment is always fatal, and any other condition is not reported.
      case UnknownSegment =>
        addError(config.unknownFail, "unknown segment", ident)
      case OutOfOrderSegment =>
        addError(config.orderFail, "segment out of order", ident)
      case UnusedSegment =>
        addError(config.unusedFail, "unused segment present", ident)
      case MissingRequired => addError(true, "required segment missing", ident)
      case _ =>
    }
    // A segment that won't parse is dropped whole so the lexer moves on to the next segment.
    if (ErrorStates.WontParse == state) {
      lexer.discardSegment()
    }
  }

  private def addError(fatal: Boolean, text: String, ident: String) = {
    logErrorInMessage(fatal, false, s"$text: $ident")
    addTradacomsError(fatal, text)
  }

  // Conversion problems

  protected def convertSectionControl = None

  protected def convertLoop = None

  /**
   * Discard a structure from the input
   */
  protected def discardStructure(): Unit = {
    /*
     * We specify a specific point to stop at here
     * because currentType() == END *only* when at the end
     */
    while (lexer.currentType() != END) {
      // Drops segments one at a time until the end of the input.
      lexer.discardSegment()
    }
  }

  def init(data: util.Map[String, AnyRef]) = {
    // STX is read straight into the caller's map, before the error handler is installed and before
    // rootMap exists.
    lexer.init
    segmentTag = segSTX.tag
    currentSegment = segSTX
    parseCompList(
      currentSegment.components,
      DATA_ELEMENT,
      DATA_ELEMENT,
      data
    )
  }

  // Logs a fatal error and aborts parsing of the file
  private def fileError(text: String) = {
    logErrorInMessage(true, false, text)
    // Throws after logging, so callers use it as an expression of type Nothing in match arms.
    throw new LexicalException(s"${text} ${positionInMessage}")
  }

  private def parseFile(
    schema: EdiSchema,
    firstMhd: util.Map[String, AnyRef],
    fileMap: util.Map[String, AnyRef]
  ): Int = {
    // Starts with sequence 0, so the first message must have class 0 or 1, with a message count of
    // 1.
    parser(0, firstMhd, 1, schema, fileMap)
  }

  private def parser(
    seq: Int,
    mhd: util.Map[String, AnyRef],
    count: Int,
    schema: EdiSchema,
    fileMap: util.Map[String, AnyRef]
  ): Int = {
    // seq is the class of the previous message, mhd the current header, and count the number of
    // messages so far, which is returned.
    val msgType = getRequiredString(mhdMsgTypeKey, mhd)
    val struct = schema.structures.get(msgType) match {
      case Some(x) => x
      case None    => fileError(s"Unknown message type '${msgType}'")
    }
    val msgOrder = struct.group match {
      case Some(x) => x.toInt
      case None    => fileError(s"Missing required class for structure '${msgType}'")
    }

    val version = getRequiredInt(mhdMsgVersionKey, mhd).toString()
    // The header's version must equal the characters of the structure name after the first
    // fileNameLength + 1.
    if (version != struct.name.substring(fileNameLength + 1))
      fileError(s"Message version ${version} doesn't match schema")

    // Classes may stay the same or rise by one. Only class 2 may repeat. For example, after a
    // class 1 message, class 2 is accepted, then class 2 again. Class 3 directly after class 1
    // fails, and class 1 after class 2 fails.
    val repeat = msgOrder == 2
    if (msgOrder < seq || (msgOrder == seq && repeat == false)
      || msgOrder > seq + 1)
      fileError(s"Message type '${msgType}' out of order")
    val startSeg = segmentIndex
    val msgMap = new util.HashMap[String, AnyRef]()

    parseStructure(struct, true, msgMap)

    // Repeating messages collect into a list under the message type; others are stored once under
    // it.
    if (repeat)
      getList(msgType, fileMap).add(msgMap)
    else
      fileMap.put(msgType, msgMap)

    //Check Segment counts
    val mtrMap = parseSegment(segMTR, StartPosition)
    val expectCount = getRequiredInt(mtrNumSegsKey, mtrMap)
    // The count includes both MHD and MTR, so MHD at index 1 and MTR at index 5 give 5.
    val actCount = segmentIndex - startSeg + 1
    if (expectCount != actCount)
      fileError(
        s"Number of segments in message wrong (expected ${expectCount}, found ${actCount})"
      )

    lexer.currentType() match {
      // Another MHD begins the next message, and its class becomes the new sequence. Anything else
      // ends the file.
      case SEGMENT if (lexer.token() == segMHD.tag) => {
        startSegment()
        val map = parseSegment(segMHD, StartPosition)
        parser(msgOrder, map, count + 1, schema, fileMap)
      }
      case _ => count
    }
  }

  /*
   * Save the first set of header values so that they can be
   * used later to construct the envelope data to write out.
   * Look up the message schema, then parse the file.
   */
  def parse(): Try[util.Map[String, AnyRef]] = Try[util.Map[String, AnyRef]] {
    // A LexicalException from fileError escapes this block and becomes the Failure returned by
    // Try.
    try {
      val stxMap = new util.HashMap[String, AnyRef]()
      init(stxMap)
      lexer.setHandler(TradacomsErrorHandler)
      startSegment()
      val mhdMap = parseSegment(segMHD, StartPosition)

      val msgType = getRequiredString(mhdMsgTypeKey, mhdMap)
      val msgVersion = getRequiredInt(mhdMsgVersionKey, mhdMap)
      schema = evnhand.handleFile(stxMap, msgType, msgVersion)
      val struct = schema.structures(msgType)
      rootMap = new util.HashMap[String, AnyRef]()
      rootMap.put(stxKey, stxMap)
      rootMap.put(SchemaJavaValues.errorListKey, new util.ArrayList[Any]())
      val fileMap = new util.HashMap[String, AnyRef]()
      // The leading fileNameLength characters of the schema version name the file entry in
      // rootMap.
      val fileName = schema.ediVersion.version.substring(0, fileNameLength)
      parseFile(schema, mhdMap, fileMap)
      if (fatalError == false) {
        rootMap.put(SchemaJavaValues.structureId, fileName)
        rootMap.put(fileName, fileMap)
      }
      rootMap
    } finally {
      try {
        // Any failure while closing is ignored so it cannot replace the parse result or exception.
        lexer.close()
      } catch {
        case _ : Throwable => /* SWALLOWED */
      }
    }

  }

  /**
   * Called by the lexer on type-format errors once parse installs it after the STX header is read.
   */
  case object TradacomsErrorHandler extends ErrorHandler {
    def error(typ: TypeFormat, error: ErrorHandler.ErrorCondition, explain: String): Unit = {
      error match {
        // Length errors are fatal only when config.lengthFail is set. Other conditions are
        // listed as recoverable errors.
        case TOO_SHORT => addElementError(config.lengthFail, "element too short")
        case TOO_LONG => addElementError(config.lengthFail, "element too long")
        case _ => addElementError(false, explain)
      }
    }
  }

}

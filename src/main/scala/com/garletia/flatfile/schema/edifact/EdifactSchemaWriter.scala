/*
 * Serializes a parsed EDIFACT root map back to text through an EdifactWriter built from the
 * configured delimiters. write walks the messages in map order and opens a UNB envelope, plus a
 * UNG group when there is one, whenever the header map object changes. Each message is written as
 * UNH, its structure's sections and a UNT carrying a counted segment total. Control references,
 * the interchange date and the time are taken from the maps or generated, and the counters
 * interItems and groupItems feed the UNZ and UNE trailers. Low-level errors arrive through the
 * installed handler as EdifactWriteException, other failures are wrapped the same way, and the
 * writer is closed at the end.
 */
package com.garletia.flatfile.schema.edifact

import java.io.OutputStream
import java.nio.charset.Charset
import java.time.ZoneOffset
import java.util

import com.garletia.flatfile.lexical.{ErrorHandler, TypeFormat}
import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile.lexical.edifact.EdifactConstants.{ErrorLevel, ErrorType}
import com.garletia.flatfile.lexical.edifact.EdifactWriter
import com.garletia.flatfile.lexical.edifact.error.builder.ErrorBuilder
import com.garletia.flatfile.schema.{DelimiterSchemaWriter, SchemaJavaValues}
import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment._
import com.garletia.flatfile.schema.edifacttools.DateTimeUtil
import com.garletia.flatfile.schema.model._

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * Writer settings. delimiters are data, component, repetition, terminator and release characters
 * (a space for none), as the parser gives them; suffix follows each segment terminator (null for
 * none); offset is the zone of the generated UNB date and time (null for the system zone).
 */
case class EdifactWriterConfig(enforceRequires: Boolean, charSet: Charset, delimiters: String, suffix: String,
  offset: ZoneOffset)

/**
 * Writes the messages of a root map as the parser gives it: messages by version key and type,
 * each with its interchange (or the root's) and group header maps and its structure (under
 * structureSchema; CONTRL has its own). Consecutive messages of one interchange header, or one
 * group header, share the envelope; missing control references, dates and times are generated.
 * Errors are thrown as EdifactWriteException.
 */
class EdifactSchemaWriter(out: OutputStream, numprov: EdifactNumberProvider, config: EdifactWriterConfig)
  extends DelimiterSchemaWriter(EdifactSchemaWriter.buildWriter(out, config), config.enforceRequires, false) {

  import EdifactSchemaDefs._

  /**
   * This is the writer that buildWriter handed to the superclass constructor, so the cast matches;
   * writeMessage reads its segment count for UNT.
   */
  val writer: EdifactWriter = baseWriter().asInstanceOf[EdifactWriter]
  /**
   * 1-based ordinal of the open interchange; None between interchanges.
   */
  var currentInterchange: Option[Int] = None
  /**
   * Reference of the message being written; writeError uses it to choose a message-level or an
   * interchange-level error.
   */
  var currentMessage: Option[String] = None

  /**
   * Envelope state shared by the open and close methods: context is the provider token of the
   * current UNB parties, reused for group and message references; interRef and groupRef are echoed
   * into UNZ and UNE.
   */
  private var interchangeCount = 0
  private var context = ""
  private var interRef = ""
  /**
   * Counts groups plus ungrouped messages of the open interchange, reset by openInterchange.
   */
  private var interItems = 0
  private var groupRef = ""
  /**
   * Counts messages of the open group, reset by openGroup.
   */
  private var groupItems = 0

  override def ediForm: EdiForm = EdiFact
  def isEnvelopeSegment(segment: Segment): Boolean = EdiFact.isEnvelopeSegment(segment.tag)

  /** An error as EdifactWriter exception, built by ErrorBuilder at the current position. */
  def writeError(error: SyntaxError, text: String): EdifactWriteException = {
    // Inside a segment the error is an element syntax error, otherwise a segment syntax error;
    // String.format with an empty argument fills any %s placeholder in the code's text with
    // nothing.
    val err = new ErrorBuilder().withErrorType(if (inSegment) ErrorType.ELEMENT_SYNTAX else ErrorType.SEGMENT_SYNTAX)
      .withErrorLevel(if (currentMessage.isDefined) ErrorLevel.MESSAGE_LEVEL else ErrorLevel.INTERCHANGE_LEVEL)
      .withErrorCode(error.code).withErrorText(String.format(error.text, "")).withErrorDetails(text).buildError(this)
    new EdifactWriteException(s"${err.getErrorText}: $text at segment ${err.getSegmentNumber} ($segmentTag)", Array(err))
  }

  /**
   * Installed on the writer in write, so the first lexical error condition ends the write with an
   * EdifactWriteException.
   */
  case object EdifactWriterErrorHandler extends ErrorHandler {
    def error(typ: TypeFormat, error: ErrorCondition, explain: String): Unit = throw writeError(syntaxError(error), explain)
  }

  /**
   * With enforceRequires a missing required value aborts the write; otherwise it is only logged.
   */
  override def handleMissingValue(text: String): Unit =
    if (enforceRequires) throw writeError(MissingValue, text) else logger.warn(text)

  /** Value of a key, stored first from the generator when missing. */
  private def valueOrSet(key: String, map: ValueMap, gen: => Object): String = {
    // A key mapped to null counts as missing; gen is by-name, so the number provider is only asked
    // for a reference when the map has none.
    if (map.get(key) == null) map.put(key, gen)
    text(key, map)
  }

  private def openInterchange(header: ValueMap): Unit = {
    // Generated values go into this copy, so the caller's header map is left as given.
    val unb = new util.HashMap[String, Object](header)
    // The syntax version selects the UNB layout and date form; an unsupported one aborts before
    // anything is written.
    val version = syntaxVersion(unb.get(interSyntaxVersionKey))
      .getOrElse(throw writeError(SyntaxVersionNotSupported, "syntax version " + unb.get(interSyntaxVersionKey)))
    valueOrSet(interDateKey, unb, DateTimeUtil.nowDate(version, config.offset))
    valueOrSet(interTimeKey, unb, DateTimeUtil.nowTime(config.offset))
    // The context must exist before nextInterchange and stays set for the group and message
    // references of this interchange.
    context = numprov.contextToken(text(interSenderIdKey, unb), text(interSenderQualKey, unb),
      text(interRecipientIdKey, unb), text(interRecipientQualKey, unb))
    interRef = valueOrSet(interControlRefKey, unb, numprov.nextInterchange(context))
    interchangeCount += 1
    currentInterchange = Some(interchangeCount)
    interItems = 0
    writeSegment(unb, unbSegment(version))
  }

  private def closeInterchange(): Unit = {
    val unz = new util.HashMap[String, Object]
    // The UNZ count is the number of groups plus ungrouped messages written since the UNB.
    unz.put(interTrailerCountKey, Integer.valueOf(interItems))
    unz.put(interTrailerRefKey, interRef)
    writeSegment(unz, segUNZ)
    currentInterchange = None
  }

  private def openGroup(header: ValueMap): Unit = {
    val ung = new util.HashMap[String, Object](header)
    groupRef = valueOrSet(groupRefKey, ung, numprov.nextGroup(context, text(groupSenderIdKey, ung),
      text(groupSenderQualKey, ung), text(groupRecipientIdKey, ung), text(groupRecipientQualKey, ung)))
    // A group counts as one item of its interchange, whatever it holds.
    interItems += 1
    groupItems = 0
    writeSegment(ung, segUNG)
  }

  private def closeGroup(): Unit = {
    val une = new util.HashMap[String, Object]
    une.put(groupTrailerCountKey, Integer.valueOf(groupItems))
    une.put(groupTrailerRefKey, groupRef)
    writeSegment(une, segUNE)
  }

  /** Write a section without the envelope segments a structure may hold. */
  def writeTopSection(index: Int, map: ValueMap, seq: StructureSequence): Unit = writeSection(map, withoutEnvelope(seq))

  private def writeMessage(msg: ValueMap, grouped: Boolean): Unit = {
    val unh = new util.HashMap[String, Object](msg)
    val msgType = text(msgTypeKey, unh)
    // A message without its own structure is only accepted as CONTRL, which uses the built-in
    // acknowledgment structure.
    val struct = msg.get(SchemaJavaValues.structureSchema) match {
      case s: Structure => s
      case _ if msgType == contrlIdent => contrlStructure
      case _ => throw writeError(ValueNotSupported, s"no structure for message type '$msgType'")
    }
    val ref = valueOrSet(msgRefKey, unh, numprov.nextMessage(context, msgType, text(msgVersionKey, unh),
      text(msgReleaseKey, unh), text(msgAgencyKey, unh), text(msgAssociationKey, unh)))
    currentMessage = Some(ref)
    // Taken before UNH so the UNT count spans UNH through UNT; for example, with start 10, UNH
    // plus five body segments leave the count at 16, and 16 - 10 + 1 = 7 includes UNT.
    val start = writer.getSegmentCount
    writeSegment(unh, segUNH)
    struct.sections.zipWithIndex.foreach { case ((area, seq), index) =>
      // A section absent from the message is written from an empty map.
      val data = msg.get(sectionKey(area)) match {
        case m: util.Map[_, _] => m.asInstanceOf[ValueMap]
        case _ => new util.HashMap[String, Object]
      }
      // The summary area is introduced by a UNS segment with UNS01 set to S.
      if (area == Structure.summaryArea) writeSegment(util.Collections.singletonMap("UNS01", "S"), segUNS)
      writeTopSection(index, data, seq)
    }
    val unt = new util.HashMap[String, Object]
    unt.put(msgTrailerCountKey, Integer.valueOf(writer.getSegmentCount - start + 1))
    unt.put(msgTrailerRefKey, ref)
    writeSegment(unt, segUNT)
    currentMessage = None
    // An ungrouped message counts directly toward the UNZ total.
    if (grouped) groupItems += 1 else interItems += 1
  }

  /**
   * Any failure ends up as a Failure holding an EdifactWriteException.
   */
  def write(root: ValueMap): Try[Unit] = Try {
    try {
      writer.setHandler(EdifactWriterErrorHandler)
      writer.init(root)
      // Headers of the previous message, compared by reference: two equal but distinct maps still
      // start a new envelope.
      var unb: ValueMap = null
      var ung: ValueMap = null
      getRequiredValueMap(messagesMap, root).values.asScala.foreach { byType =>
        byType.asInstanceOf[ValueMap].values.asScala.foreach { list =>
          list.asInstanceOf[util.List[ValueMap]].asScala.foreach { msg =>
            // The message's own interchange wins; if neither it nor the root has one, the required
            // lookup fails.
            val inter = Option(getAsMap(SchemaJavaValues.interchangeKey, msg))
              .getOrElse(getRequiredValueMap(SchemaJavaValues.interchangeKey, root))
            val group = getAsMap(SchemaJavaValues.groupKey, msg)
            if ((inter ne unb) || (group ne ung)) {
              if (ung != null) closeGroup()
              if (inter ne unb) {
                if (unb != null) closeInterchange()
                openInterchange(inter)
              }
              if (group != null) openGroup(group)
            }
            unb = inter
            ung = group
            writeMessage(msg, group != null)
          }
        }
      }
      // Trailers of the last envelope; with no messages neither is written.
      if (ung != null) closeGroup()
      if (unb != null) closeInterchange()
      writer.term(root)
      writer.flush()
    } catch {
      case e: EdifactWriteException => throw e
      // String.valueOf turns a null message into the text "null" instead of failing again.
      case e: Throwable => throw writeError(UnspecifiedError, String.valueOf(e.getMessage))
    } finally {
      // A failure while closing is ignored so it cannot replace the write's own result.
      try close() catch {
        case _: Throwable =>
      }
    }
  }
}

object EdifactSchemaWriter {
  /**
   * A space stands for an unused delimiter, passed on as -1.
   */
  private def optional(ch: Char): Int = if (ch == ' ') -1 else ch

  def buildWriter(out: OutputStream, config: EdifactWriterConfig): EdifactWriter = {
    // Needs at least four characters: data, component, repetition, terminator, then an optional
    // release character.
    val d = config.delimiters
    new EdifactWriter(out, config.charSet, d(0), d(1), optional(d(2)), d(3), if (d.length > 4) optional(d(4)) else -1,
      config.suffix, -1, '.', null)
  }
}

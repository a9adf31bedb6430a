package com.garletia.flatfile.schema.fixedwidth

import java.io.InputStream
import java.nio.charset.Charset
import java.util.{Map => JMap}

import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.lexical.IBM037.replaceCharset
import com.garletia.flatfile.lexical.parameter.Mediator
import com.garletia.flatfile.lexical.settings.FlatFileSettingKeys
import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile.lexical.{ErrorHandler, FlatFileLexer, LexicalException, TypeFormat}
import com.garletia.flatfile.schema.SchemaParser
import com.garletia.flatfile.schema.fftypes.{FlatFileFormat, ZonedFormat}
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.settings.FlatFileSettings
import com.garletia.ltmdata.StorageContext

import scala.util.Try

/**
 * Base of the flat-file parsers. Each record is one segment, its values at fixed widths one after the other;
 * a record is told apart by its tag values (the elements marked as part of the tag) at their columns. A repeated
 * value with a control value (DEPENDING ON) is read as often as that value says, else as often as its count.
 * A value of only the missing character is left out of the data; with a missing character set, formats that
 * take it as their fill are changed by the flat-file settings first.
 */
abstract class FlatFileParserBase(in: InputStream, cs: Charset, hasBinary: Boolean, struct: Option[Structure],
    config: FlatFileParserConfig)
  extends SchemaParser(new FlatFileLexer(in, replaceCharset(cs), hasBinary, config.terminated, config.missChar,
      config.shortOk, ZonedFormat.zonedStrictPositiveMap ++ ZonedFormat.zonedModifiedPositiveMap,
      ZonedFormat.zonedStrictNegativeMap ++ ZonedFormat.zonedModifiedNegativeMap),
    StorageContext.workingContext("flatfile")) {

  val lexer = baseLexer.asInstanceOf[FlatFileLexer]

  private val settings = new FlatFileSettings

  // maps of the segment and composites being parsed, innermost first, for control values
  private var nestedMaps: List[JMap[String, Object]] = Nil

  // the segments of the lookup map last asked for with their tag parts, those with more tag parts first
  private var ordered: (Map[String, Segment], List[(Segment, List[(Int, Int, String)])]) = (null, Nil)

  // Values are filled to their width, so one with fewer digits or characters than the width is fine; any other
  // error in a value fails the parse.
  lexer.setHandler(new ErrorHandler {
    def error(typ: TypeFormat, error: ErrorCondition, explain: String): Unit =
      if (error != ErrorCondition.TOO_SHORT) throw new LexicalException(s"$explain at record ${lexer.getSegmentNumber}")
  })

  struct.foreach { s =>
    val segments = s.segmentsUsed.map(seg => seg.tag -> seg).toMap
    lexer.tagOf = _ => lookupSegment(segments).map(_.tag).getOrElse("")
  }

  override def ediForm: EdiForm = struct.map(_.version.ediForm).getOrElse(FlatFile)

  override def isEnvelopeSegment(ident: String): Boolean = false

  def parse(): Try[JMap[String, Any]]

  private def width(comps: List[SegmentComponent]): Int = comps.map {
    case e: BaseElementComponent => e.element.typeFormat.maxLength * e.count
    case c: BaseCompositeComponent => width(c.composite.components) * c.count
  }.sum

  // column, width and value of each tag part of a segment
  private def partsOf(segment: Segment): List[(Int, Int, String)] =
    segment.components.foldLeft((List[(Int, Int, String)](), 0)) {
      case ((acc, column), e: FixedElementComponent) if e.tagPart && e.value.isDefined =>
        ((column, e.element.typeFormat.maxLength, e.value.get) :: acc, column + width(List(e)))
      case ((acc, column), c) => (acc, column + width(List(c)))
    }._1

  /**
   * The segment of the record the lexer is on: the one whose tag values all match, those with more tag values
   * first; a segment without tag values matches any record.
   */
  def lookupSegment(tagLookup: Map[String, Segment]): Option[Segment] = {
    if (ordered._1 ne tagLookup) ordered = (tagLookup, tagLookup.values.toList.map(seg => (seg, partsOf(seg))).sortBy(-_._2.size))
    ordered._2.collectFirst {
      case (seg, parts) if parts.forall { case (column, size, value) => lexer.peek(column, size).trim == value.trim } =>
        seg
    }
  }

  /** Report an error in the data at the current record: logged, as an error when fatal. */
  def segmentError(fatal: Boolean, text: String): Unit = {
    val message = s"$text at record ${lexer.getSegmentNumber}"
    if (fatal) logger.error(message) else logger.warn(message)
  }

  override protected def segmentError(tag: String, ident: String, error: ComponentErrors.ComponentError,
      state: ErrorStates.ErrorState, num: Int): Unit =
    segmentError(error != ComponentErrors.MissingRequired || config.enforceRequires, s"${error.text} '$ident'")

  override protected def repetitionError(comp: BaseCompositeComponent): Unit =
    segmentError(false, s"too many repetitions of '${comp.key}'")

  override protected def convertSectionControl: Option[Segment] = None

  override protected def convertLoop: Option[Segment] = None

  override protected def discardStructure(): Unit = while (lexer.currentType != ItemType.END) lexer.discardSegment()

  private def formatOf(comp: BaseElementComponent): TypeFormat = comp.element.typeFormat match {
    case m: Mediator if lexer.getMissingChar >= 0 =>
      settings.fixReaderParamValue(FlatFileSettingKeys.MISSING_VALUES, m, this)
    case f => f
  }

  override protected def parseElement(comp: BaseElementComponent): Object = {
    val format = formatOf(comp)
    val present = format match {
      case f: FlatFileFormat => f.load(lexer, format.maxLength)
      case _ => lexer.load(format.maxLength, format.maxLength)
    }
    if (present) format.parse(lexer) else {
      if (comp.usage == MandatoryUsage) segmentError(config.enforceRequires, s"missing required value '${comp.key}'")
      null
    }
  }

  private def repeats(comp: SegmentComponent): Int = comp match {
    case c: CountDepends if c.controlVal.isDefined => c.getCount(nestedMaps) match {
      case (true, n) if n >= 0 && n <= comp.count => n
      case (true, n) => throw new LexicalException(s"repeat count $n out of range for '${comp.key}'")
      case _ => comp.count
    }
    case _ => comp.count
  }

  override protected def parseCompList(comps: List[SegmentComponent], first: ItemType, rest: ItemType,
      map: ValueMap): Unit = {
    nestedMaps = map :: nestedMaps
    comps.foreach { comp =>
      if (comp.count == 1) {
        val value = componentValue(comp, ItemType.COMPONENT, ItemType.COMPONENT)
        if (value != null) map.put(comp.key, value)
      } else {
        val list = new java.util.ArrayList[Object]
        for (_ <- 0 until repeats(comp)) {
          val value = componentValue(comp, ItemType.COMPONENT, ItemType.COMPONENT)
          if (value != null) list.add(value)
        }
        if (!list.isEmpty) map.put(comp.key, list)
      }
    }
    nestedMaps = nestedMaps.tail
  }

  /** Parse the record the lexer is on as the segment, then move to the next record. */
  override protected def parseSegment(segment: Segment, position: SegmentPosition): ValueMap = {
    segmentTag = segment.tag
    val map = storageContext.newMap(segment.keys)
    parseCompList(segment.components, ItemType.DATA_ELEMENT, ItemType.DATA_ELEMENT, map)
    if (config.terminated && lexer.remaining > 0 && !config.longOk)
      throw new LexicalException(s"record ${lexer.getSegmentNumber} too long for segment '${segment.ident}'")
    lexer.advance()
    map
  }
}

package com.garletia.flatfile.schema

import com.garletia.flatfile.lexical.{DelimiterWriter, WriteException, WriterBase}
import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.schema.log.Logging
import com.garletia.flatfile.schema.model._

import scala.collection.JavaConverters._

/**
 * Base of the schema-driven writers: writes the sections, segments and component lists of a data
 * map in schema order.
 */
abstract class SchemaWriter(baseWriter0: WriterBase, val enforceRequires: Boolean, flag: Boolean)
  extends SchemaJavaDefs with Logging {

  def baseWriter(): WriterBase = baseWriter0

  /** Tag of the segment being written. */
  var segmentTag: String = ""

  def ediForm: EdiForm
  def isEnvelopeSegment(segment: Segment): Boolean
  /** Write the top-level section at index of a structure (the subclass knows its envelope). */
  def writeTopSection(index: Int, map: ValueMap, seq: StructureSequence): Unit
  /** The items of a section less the envelope segments a structure may hold (the subclass writes those). */
  protected def withoutEnvelope(seq: StructureSequence): List[StructureComponent] = seq.items.filter {
    case ref: ReferenceComponent => !isEnvelopeSegment(ref.segment)
    case _ => true
  }
  /** Write the value (or values) of a component from the map. */
  def writeValue(map: JMap[String, _], typ: ItemType, skip: Boolean, comp: SegmentComponent): Unit
  def finishSegment(key: String): Unit

  def startSegment(segment: Segment): Unit = segmentTag = segment.tag

  def writeSegment(map: JMap[String, _], segment: Segment): Unit = {
    startSegment(segment)
    writeCompList(map, ItemType.DATA_ELEMENT, false, segment.components)
    finishSegment(segment.tag)
  }

  /** Write components at items of type typ. */
  def writeCompList(map: JMap[String, _], typ: ItemType, incomplete: Boolean, comps: List[SegmentComponent]): Unit =
    comps.foreach(writeValue(map, typ, incomplete, _))

  /** The maps stored under a key: one map, or a list of them. */
  protected def mapsOf(value: Any): List[JMap[String, _]] = value match {
    case null => Nil
    case list: java.util.List[_] => list.asScala.toList.map(_.asInstanceOf[JMap[String, _]])
    case map: java.util.Map[_, _] => List(map.asInstanceOf[JMap[String, _]])
    case v => throw new WriteException(s"expected a map or a list of maps, found ${v.getClass.getName}")
  }

  /** Write structure components in schema order from the map. */
  def writeSection(map: ValueMap, items: List[StructureComponent]): Unit = items.foreach { comp =>
    val maps = mapsOf(map.get(comp.key))
    if (maps.isEmpty && comp.usage == MandatoryUsage) handleMissingValue(s"missing required value '${comp.key}'")
    // the maps under a loop wrapper's key are those of its group
    val limit = comp match {
      case wrap: LoopWrapperComponent => wrap.wrapped.count
      case _ => comp.count
    }
    if (limit > 0 && maps.size > limit)
      handleException(s"too many repetitions of '${comp.key}' (${maps.size} for $limit)", null, StructureErrorLevel)
    if (comp.usage != Usage.UnusedUsage) comp match {
      case ref: ReferenceComponent => maps.foreach(writeSegment(_, ref.segment))
      case grp: GroupComponent => maps.foreach(m => writeSection(m.asInstanceOf[ValueMap], grp.seq.items))
      case wrap: LoopWrapperComponent => if (maps.nonEmpty) {
        def loopId(seg: Segment) = java.util.Collections.singletonMap(seg.components.head.key, wrap.groupId)
        writeSegment(loopId(wrap.open), wrap.open)
        maps.foreach(m => writeSection(m.asInstanceOf[ValueMap], wrap.wrapped.seq.items))
        writeSegment(loopId(wrap.close), wrap.close)
      }
    }
  }

  /** A required value is missing: a failure when requires are enforced, else only logged. */
  def handleMissingValue(text: String): Unit =
    if (enforceRequires) throw new WriteException(text) else logger.warn(text)

  def handleException(text: String, t: Throwable, level: ErrorLevel): Nothing = {
    val where = level match {
      case ValueErrorLevel | SegmentErrorLevel => s" for segment $segmentTag at index ${baseWriter.getSegmentCount}"
      case StructureErrorLevel | GroupErrorLevel => s" at index ${baseWriter.getSegmentCount}"
      case _ => ""
    }
    val message = text + where + (if (t == null || t.getMessage == null) "" else ": " + t.getMessage)
    logger.error(message, t)
    throw new WriteException(message, t)
  }

  def close(): Unit = baseWriter.close()
}

/** Base of the writers for text with separator characters. */
abstract class DelimiterSchemaWriter(val delimWriter: DelimiterWriter, enforceRequires: Boolean, flag: Boolean)
  extends SchemaWriter(delimWriter, enforceRequires, flag) {

  /** Whether a segment is being written (from its tag to its terminator). */
  protected var inSegment = false

  override def startSegment(segment: Segment): Unit = {
    super.startSegment(segment)
    inSegment = true
    delimWriter.writeSegmentTag(segment.tag)
  }

  def finishSegment(key: String): Unit = {
    delimWriter.writeSegmentTerminator()
    inSegment = false
  }

  private def inline(comp: SegmentComponent) = comp.count == 1 && ediForm.inlineComposites

  protected def isPresent(map: JMap[String, _], comp: SegmentComponent): Boolean =
    SegmentComponent.isPresent(comp, map, ediForm.inlineComposites)

  private def writeSeparator(typ: ItemType): Unit = typ match {
    case ItemType.DATA_ELEMENT => delimWriter.writeDataSeparator()
    case ItemType.COMPONENT => delimWriter.writeComponentSeparator()
    case ItemType.SUB_COMPONENT => delimWriter.writeSubcomponentSeparator()
    case ItemType.REPETITION => delimWriter.writeRepetitionSeparator()
    case _ => throw new WriteException(s"no separator for $typ")
  }

  /**
   * Components up to the last one with a value are written, each after its separator (at segment
   * level the first one too); a required component without a value is reported.
   */
  override def writeCompList(map: JMap[String, _], typ: ItemType, incomplete: Boolean, comps: List[SegmentComponent]): Unit = {
    val last = comps.lastIndexWhere(isPresent(map, _))
    comps.zipWithIndex.foreach { case (comp, i) =>
      val present = i <= last && isPresent(map, comp)
      if (!present && comp.usage == MandatoryUsage) handleMissingValue(s"missing required value '${comp.key}'")
      if (i <= last) {
        if (i > 0 || typ == ItemType.DATA_ELEMENT) writeSeparator(typ)
        if (present) writeValue(map, typ, false, comp)
      }
    }
  }

  def writeValue(map: JMap[String, _], typ: ItemType, skip: Boolean, comp: SegmentComponent): Unit = {
    def one(value: Any): Unit = comp match {
      case ec: BaseElementComponent => ec.element.typeFormat.write(value.asInstanceOf[AnyRef], delimWriter)
      case cc: BaseCompositeComponent =>
        writeCompList(value.asInstanceOf[JMap[String, _]], typ.nextLevel, false, cc.composite.components)
    }
    comp match {
      case cc: BaseCompositeComponent if inline(cc) => writeCompList(map, typ.nextLevel, false, cc.composite.components)
      case _ if comp.count == 1 => one(map.get(comp.key))
      case _ => map.get(comp.key) match {
        case list: java.util.List[_] =>
          if (comp.count > 0 && list.size > comp.count)
            handleException(s"too many repetitions of '${comp.key}' (${list.size} for ${comp.count})", null, ValueErrorLevel)
          list.asScala.zipWithIndex.foreach { case (v, i) =>
            if (i > 0) delimWriter.writeRepetitionSeparator()
            one(v)
          }
        case v => one(v)
      }
    }
  }
}

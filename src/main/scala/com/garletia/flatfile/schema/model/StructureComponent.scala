package com.garletia.flatfile.schema.model

import com.garletia.flatfile.schema.log.Logging

/**
 * Component of a structure: a segment reference, a group or a loop wrapper.
 */
abstract class StructureComponent(val key: String, val position: SegmentPosition, use: Usage, cnt: Int = 1) {
  val usage: Usage = use
  val count: Int = cnt
  def ident: String
}

object StructureComponent extends Logging {
  /** Data key of a component: the slot of its position, '_' and the ident (the ident alone without a slot). */
  def componentKey(ident: String, pos: SegmentPosition): String =
    if (pos.slot.isEmpty) ident else pos.slot + "_" + ident

  /** Data key of a group: an ident starting with a digit already carries its position. */
  def componentGroupKey(ident: String, pos: SegmentPosition): String =
    if (ident.nonEmpty && ident.head.isDigit) ident else componentKey(ident, pos)

  def collectKeys(seq: StructureSequence): Array[String] = seq.items.map(_.key).toArray

  def segmentTag(seg: Segment): String = seg.tag
  def segmentIdent(seg: Segment): String = seg.ident

  /** Tag that starts the component in the data. */
  def compTag(comp: StructureComponent): String = comp match {
    case ref: ReferenceComponent => segmentTag(ref.segment)
    case wrap: LoopWrapperComponent => wrap.startCode
    case grp: GroupBase => segmentTag(grp.leadSegmentRef.segment)
  }

  /** Ident of the segment that starts the component. */
  def compIdent(comp: StructureComponent): String = comp match {
    case ref: ReferenceComponent => segmentIdent(ref.segment)
    case wrap: LoopWrapperComponent => wrap.startCode
    case grp: GroupBase => segmentIdent(grp.leadSegmentRef.segment)
  }

  def debugLog(msg: => String): Unit = if (logger.isDebugEnabled) logger.debug(msg)
}

case class ReferenceComponent(segment: Segment, pos: SegmentPosition, use: Usage, cnt: Int, optKey: Option[String] = None)
  extends StructureComponent(optKey.getOrElse(StructureComponent.componentKey(segment.ident, pos)), pos, use, cnt) {
  def ident: String = segment.ident
}

package com.garletia.flatfile.schema.model

/**
 * Position of a component in a structure: area (table) and slot. Ordered by area, then slot
 * (numerically when both slots are digits).
 */
abstract class SegmentPosition(val area: String, val slot: String) extends Ordered[SegmentPosition] {
  def defined: Boolean

  override def compare(that: SegmentPosition): Int = {
    val byArea = area.compareTo(that.area)
    if (byArea != 0) byArea
    else if (slot.nonEmpty && that.slot.nonEmpty && slot.forall(_.isDigit) && that.slot.forall(_.isDigit))
      BigInt(slot).compare(BigInt(that.slot))
    else slot.compareTo(that.slot)
  }
}

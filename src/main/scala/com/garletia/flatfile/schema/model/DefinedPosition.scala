/*
 * A segment position flagged as defined, printed as area:slot.
 */
package com.garletia.flatfile.schema.model

case class DefinedPosition(ar: String, pos: String) extends SegmentPosition(ar, pos) {
  val defined = true
  override def toString: String = area + ":" + slot
}

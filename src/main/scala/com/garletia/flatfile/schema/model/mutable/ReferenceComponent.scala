/*
 * Mutable reference to a segment that can build an immutable model component and clone itself.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model
import com.garletia.flatfile.schema.model.{EdiForm, SegmentPosition, Usage}

case class ReferenceComponent(var segment: Segment, pos: SegmentPosition, use: Usage, var count: Int, var optKey: Option[String] = None)
    extends StructureComponent(pos, use) {
  def ident: String = segment.ident

  override def build(form: EdiForm): model.ReferenceComponent =
    // Only the segment is converted, by fix with the form; count and optKey pass through
    // unchanged.
    new model.ReferenceComponent(segment.fix(form), position, usage, count, optKey)

  /**
   * The clone points at this instance's segment object rather than a new one.
   */
  override def copy(): ReferenceComponent = new ReferenceComponent(segment, position, usage, count, optKey)
}

/*
 * Mutable fixed-width element component that carries a tag-part flag, an optional control value
 * and an offset, and passes all three through when building its model version.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model._

case class FixedElementComponent(elem: Element, nm: Option[String], ky: String, pos: Int, use: Usage, cnt: Int, vl:
Option[String] = None, var tagPart: Boolean = false, var controlVal: Option[String] = None, var offset: Int = 0)
  extends BaseElementComponent(elem, nm, ky, pos, use, cnt, vl) {

  /**
   * Unlike copy, build carries the current offset into the model component.
   */
  override def build(form: EdiForm) = new com.garletia.flatfile.schema.model.FixedElementComponent(element.fix(form), name, key, position, usage, count, value, tagPart, controlVal, offset)

  // the offset is not carried over; the copy starts with the default offset
  override def copy(): FixedElementComponent =
    new FixedElementComponent(element, name, key, position, usage, count, value, tagPart, controlVal)
}

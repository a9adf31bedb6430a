/*
 * Base for mutable segment components that hold an element and an optional value; the maximum size
 * comes from the element's type format.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model._

abstract class BaseElementComponent(var element: Element, nm: Option[String], ky: String, pos: Int, use: Usage,
                                    cnt: Int, var value: Option[String]) extends SegmentComponent(nm, ky, pos, use, cnt) {
  override def maxSize: Int = element.typeFormat.maxLength
}

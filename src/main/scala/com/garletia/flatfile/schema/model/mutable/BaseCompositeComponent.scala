/*
 * Base for mutable segment components that wrap a composite; the maximum size is the sum of the
 * maximum sizes of the composite's components.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model._

abstract class BaseCompositeComponent(var composite: Composite, nm: Option[String], ky: String, pos: Int, use: Usage, cnt: Int)
  extends SegmentComponent(nm, ky, pos, use, cnt) {
  override def maxSize: Int = composite.components.foldLeft(0)(_ + _.maxSize)
}

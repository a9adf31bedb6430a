/*
 * Case classes for element and composite components of delimited segments, passing their settings
 * straight to the component bases.
 */
package com.garletia.flatfile.schema.model

/**
 * Components with variant set mark which element tells VariantSegment definitions of a tag apart.
 */
case class DelimitedElementComponent(elem: Element, nm: Option[String], ky: String, pos: Int, use: Usage, cnt: Int,
  vl: Option[String] = None, variant: Boolean = false) extends BaseElementComponent(elem, nm, ky, pos, use, cnt, vl)

case class DelimitedCompositeComponent(comp: Composite, nm: Option[String], ky: String, pos: Int, use: Usage, cnt: Int)
  extends BaseCompositeComponent(comp, nm, ky, pos, use, cnt)

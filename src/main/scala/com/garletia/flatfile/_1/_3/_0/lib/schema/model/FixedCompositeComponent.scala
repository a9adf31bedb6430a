/*
 * Places a composite within a fixed schema by key, position, usage, count and optional control
 * value.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model

case class FixedCompositeComponent(comp: Composite, nm: Option[String], ky: String, pos: Int, use: Usage, cnt: Int, controlVal: Option[String])
      extends BaseCompositeComponent(comp, nm, ky, pos, use, cnt) with CountDepends

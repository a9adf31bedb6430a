/*
 * Places a composite in a segment with an optional control value and an offset that defaults to
 * zero; the name falls back to the composite's own.
 */
package com.garletia.flatfile.schema.model

case class FixedCompositeComponent(
    comp: Composite,
    nm: Option[String],
    ky: String,
    pos: Int,
    use: Usage,
    cnt: Int,
    override val controlVal: Option[String],
    offset: Int = 0
) extends BaseCompositeComponent(comp, nm, ky, pos, use, cnt)
    with CountDepends

/*
 * Places an element in a segment with an optional fixed value, tag-part flag, control value and an
 * offset defaulting to zero; with no name given, the element's name is used.
 */
package com.garletia.flatfile.schema.model

case class FixedElementComponent(
    elm: Element,
    nm: Option[String],
    ky: String,
    pos: Int,
    use: Usage,
    cnt: Int,
    vl: Option[String] = None,
    tagPart: Boolean = false,
    override val controlVal: Option[String] = None,
    offset: Int = 0
) extends BaseElementComponent(elm, nm, ky, pos, use, cnt, vl)
    with CountDepends

/*
 * Describes one element slot in a fixed-format structure, passing its shared fields to
 * BaseElementComponent and mixing in CountDepends.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model

/**
 * The last three parameters default to None, false and None, so callers may omit them.
 */
case class FixedElementComponent(elm: Element,
                                 nm: Option[String],
                                 ky: String,
                                 pos: Int,
                                 use: Usage,
                                 cnt: Int,
                                 vl: Option[String] = None,
                                 tagPart: Boolean = false,
                                 controlVal: Option[String] = None)
    extends BaseElementComponent(elm, nm, ky, pos, use, cnt, vl)
    with CountDepends

/*
 * Bundles four Boolean flags, named for kinds of parse failure, into one immutable value.
 */
package com.garletia.flatfile._1._3._0.lib.schema

case class TradacomsParserConfig(
    lengthFail: Boolean,
    unusedFail: Boolean,
    unknownFail: Boolean,
    orderFail: Boolean
)

package com.garletia.flatfile._1._3._0.lib.schema

/**
 * Both the segment and structure parsers pass this to FlatFileParserBase.
 */
case class FlatFileParserConfig(enforceRequires: Boolean, terminated: Boolean, longOk: Boolean, shortOk: Boolean, missChar: Int)

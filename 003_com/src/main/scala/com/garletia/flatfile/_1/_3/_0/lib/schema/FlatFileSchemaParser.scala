package com.garletia.flatfile._1._3._0.lib.schema

object FlatFileSchemaParser {
  /**
   * True if the type codes include Binary or Packed. Both parsers pass it to FlatFileParserBase.
   */
  def hasBinary(typeCodes: Set[String]): Boolean = typeCodes.contains("Binary") || typeCodes.contains("Packed")
}

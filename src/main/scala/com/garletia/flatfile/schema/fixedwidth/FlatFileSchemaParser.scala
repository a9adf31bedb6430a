/*
 * Type codes Binary or Packed mark a schema as holding binary data.
 */
package com.garletia.flatfile.schema.fixedwidth

object FlatFileSchemaParser {
  def hasBinary(typeCodes: Set[String]): Boolean = typeCodes.contains("Binary") || typeCodes.contains("Packed")
}

/*
 * Parses a whole structure into a map that carries the structure's ident and name plus a nested
 * data map. `parseStructure` fills that data map in place.
 */
package com.garletia.flatfile.schema.fixedwidth

import java.io.InputStream
import java.nio.charset.Charset
import java.util.{ Map => JMap }

import com.garletia.flatfile.schema.SchemaJavaValues
import com.garletia.flatfile.schema.model._

import scala.util.Try

class FlatFileStructureParser(
  in: InputStream,
  cs: Charset,
  struct: Structure,
  config: FlatFileParserConfig
) extends FlatFileParserBase(
  in,
  cs,
  FlatFileSchemaParser.hasBinary(struct.typeCodes),
  Some(struct),
  config
) {

  override def parse(): Try[JMap[String, scala.Any]] = Try {
    try {
      val map = new java.util.HashMap[String, Any]()
      lexer.init()
      map.put(SchemaJavaValues.structureId, struct.ident)
      map.put(SchemaJavaValues.structureName, struct.name)
      val data = new java.util.HashMap[String, Object]()
      // The flag `true` is passed here for the top-level call. The data map is added to the result
      // only after this returns, so a failed parse yields a Failure instead of a partial map.
      parseStructure(struct, true, data)
      map.put(SchemaJavaValues.dataKey, data)
      map
    } finally {
      try {
        // Close errors are swallowed here, as in the segment parser.
        lexer.close()
      } catch {
        case e: Throwable =>
      }
    }
  }
}

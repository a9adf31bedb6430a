/*
 * Parses a stream into a map whose data key holds one entry per repeated segment. Both parsers
 * close the lexer after parsing, so each one handles a single `parse` call.
 */
package com.garletia.flatfile.schema.fixedwidth

import java.io.InputStream
import java.nio.charset.Charset
import java.util.{ Map => JMap }

import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.schema.SchemaJavaValues.dataKey
import com.garletia.flatfile.schema.model._

import scala.util.Try

class FlatFileSegmentParser(in: InputStream, cs: Charset, segment: Segment, config: FlatFileParserConfig)
  extends FlatFileParserBase(in, cs, FlatFileSchemaParser.hasBinary(segment.typeCodes), None, config) {

  override def parse(): Try[JMap[String, scala.Any]] = Try {
    try {
      val map = new java.util.HashMap[String, Any]()
      lexer.init()
      val data = storageContext.newMapSeq()
      // The list goes into the map before the loop fills it. Input that is at END right after
      // `init` gives an empty list.
      map.put(dataKey, data)
      // parse repeated segments until end of input
      while (lexer.currentType != ItemType.END) {
        data.add(parseSegment(segment, StartPosition))
      }
      map
    } finally {
      try {
        // The lexer is closed even when parsing fails. Close errors are dropped so the parse
        // outcome stands.
        lexer.close()
      } catch {
        case e: Throwable =>
      }
    }
  }
}

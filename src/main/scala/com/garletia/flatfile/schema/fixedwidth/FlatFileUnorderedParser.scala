/*
 * Parses a flat file whose segments may come in any order and groups the parsed segment data by
 * tag under the data key. Each segment is matched through the schema's tag lookup rather than a
 * fixed sequence. Unknown segments go to segmentError and are then discarded. Binary handling is
 * turned on when any schema segment has binary type codes. The finally block closes the lexer even
 * when parsing fails, and it ignores errors from closing.
 */
package com.garletia.flatfile.schema.fixedwidth

import java.io.InputStream
import java.nio.charset.Charset

import com.garletia.flatfile.lexical.EdiConstants._
import com.garletia.flatfile.schema.SchemaJavaValues
import com.garletia.flatfile.schema.model.{EdiSchema, StartPosition}
import java.util.{HashMap => JHashMap, Map => JMap}

import scala.util.Try

class FlatFileUnorderedParser(in: InputStream,
                              cs: Charset,
                              schema: EdiSchema,
                              config: FlatFileParserConfig)
    extends FlatFileParserBase(in, cs, schema.segments.values.exists(s => FlatFileSchemaParser.hasBinary(s.typeCodes)),
                               None, config) {

  override def parse(): Try[JMap[String,Any]] = Try {
    try {
      val map: JHashMap[String, Any] = new JHashMap[String, Any]()
      lexer.init()
      val data: JHashMap[String, Any] = new JHashMap()
      map.put(SchemaJavaValues.dataKey, data)

      while (lexer.currentType != ItemType.END) {
        lookupSegment(schema.tagLookup) match {
          case Some(s) =>
            val segdata = parseSegment(s, StartPosition)
            // Each tag maps to a list of its segments in input order, and the list is created when
            // the tag first appears.
            getOrSet(s.tag, () => storageContext.newMapSeq(), data).add(segdata)

          case _ =>
            segmentError(true, "Unrecognized segment")
            lexer.discardSegment()
        }
      }
      map
    } finally {
      try lexer.close() catch {
        case _: Throwable => ()
      }
    }
  }

}

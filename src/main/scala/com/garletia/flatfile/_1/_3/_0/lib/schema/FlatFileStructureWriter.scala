/*
 * Writes a structured document to a stream, starting from the structure's heading section at index
 * 0. Like the segment writer, it wraps non-WriteException errors after logging them, and it closes
 * the stream in every case.
 */
package com.garletia.flatfile._1._3._0.lib.schema

import java.io.OutputStream
import java.util.{ Map => JMap }

import com.garletia.flatfile._1._3._0.lib.lexical.WriteException
import com.garletia.flatfile._1._3._0.lib.schema.model._

import scala.util.Try

class FlatFileStructureWriter(out: OutputStream, structure: Structure, config: FlatFileWriterConfig)
  extends FlatFileWriterBase(out, config) {

  // Write data.  Do not use further if exception thrown.
  def write(map: JMap[String, Any]): Try[Unit] = Try {
    try {
      val datamap = getRequiredValueMap(SchemaJavaValues.dataKey, map)
      // Only the heading is walked from here. It is given the whole data map and starting position
      // 0.
      structure.heading.foreach(writeTopSection(0, datamap, _))
    } catch {
      case e: WriteException => throw e
      case e: Throwable =>
        logger.error(e)
        throw new WriteException("Writer error: " + e.getMessage, e)
    } finally {
      try {
        // An error from closing is ignored, so a successful write still returns Success.
        close()
      } catch {
        case e: Throwable =>
      }
    }
  }
}

/*
 * Writes records described by one segment schema to a stream. Each map in the input's data list is
 * written in order. The stream is closed after every call, so each writer instance takes one
 * `write` call.
 */
package com.garletia.flatfile._1._3._0.lib.schema

import java.io.OutputStream
import java.util.{ Map => JMap }

import com.garletia.flatfile._1._3._0.lib.lexical.WriteException
import com.garletia.flatfile._1._3._0.lib.schema.model._

import scala.util.Try

class FlatFileSegmentWriter(out: OutputStream, segment: Segment, config: FlatFileWriterConfig)
  extends FlatFileWriterBase(out, config) {

  // Write data.  Do not use further if exception thrown.
  def write(map: JMap[String, Any]): Try[Unit] = Try {
    try {
      val data = getRequiredMapList(SchemaJavaValues.dataKey, map)
      foreachMapInList(data, writeSegment(_, segment))
    } catch {
      // A WriteException passes through unchanged. Any other throwable is logged and wrapped, so
      // the returned Failure always holds a WriteException.
      case e: WriteException => throw e
      case e: Throwable =>
        logger.error(e)
        throw new WriteException("Writer error: " + e.getMessage, e)
    } finally {
      try {
        // This runs on success and on failure. An error from closing is swallowed, so it never
        // hides the result.
        close()
      } catch {
        case e: Throwable =>
      }
    }
  }
}

/*
 * Shared read and write of fixed formats: readFormat takes the length and nested format map from a
 * DataMap and hands them to the implementer's loadFormat, while writeFormat emits the length and
 * any options.
 */
package com.garletia.flatfile.schema.model

import java.util.{Map => JMap}

import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.schema.DataMap
import com.garletia.flatfile.schema.fftypes.FlatFileFormat

trait FixedFormatHandling extends FormatHandling {

  def loadFormat(code: String, length: Int, map: JMap[String, Object]): TypeFormat

  def readFormat(code: String, map: DataMap): TypeFormat = {
    val length = map.getInt(lengthKey)
    val format = map.getAs[JMap[String, Object]](formatKey)

    loadFormat(code, length, format)
  }

  def writeFormat(format: TypeFormat, writer: EdiForm.PairWriter): Unit = {
    // The length is written before the type check, so the writer has already received it when an
    // unsupported format throws.
    writer(lengthKey, format.maxLength)

    format match {
      case f: FlatFileFormat =>
        val map: JMap[String, Any] = new java.util.HashMap[String, Any]()
        f.writeOptions((key, value) => map.put(key, value))

        // An empty option map is skipped, leaving the format key absent.
        if (!map.isEmpty)
          writer(formatKey, map)
      case _ => throw new IllegalArgumentException(s"Invalid flat file format '${format.typeCode}'")
    }
  }
}

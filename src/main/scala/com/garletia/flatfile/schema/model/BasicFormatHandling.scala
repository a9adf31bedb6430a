/*
 * Reads and writes a TypeFormat's length bounds. readFormat takes them from a DataMap and hands
 * them to formatBuilder, and writeFormat emits them, using a single length entry when both bounds
 * are equal.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.schema.DataMap
import com.garletia.flatfile.schema.model.EdiForm.PairWriter

trait BasicFormatHandling extends FormatHandling {
  def formatBuilder: (String, Int, Int) => TypeFormat

  /**
   * A length entry of 5 yields (5, 5). Without it, minLength and maxLength are read separately.
   */
  def convertMinMaxLength(map: DataMap): (Int, Int) = if (map.containsKey(lengthKey)) {
    val length = map.getInt(lengthKey)
    (length, length)
  } else {
    (map.getInt(minLengthKey), map.getInt(maxLengthKey))
  }

  def readFormat(code: String, map: DataMap): TypeFormat = {
    val (min, max) = convertMinMaxLength(map)
    formatBuilder(code, min, max)
  }

  def writeFormat(format: TypeFormat, writer: PairWriter): Unit = {
    if (format.minLength == format.maxLength) {
      writer(lengthKey, format.minLength)
    } else {
      writer(minLengthKey, format.minLength)
      writer(maxLengthKey, format.maxLength)
    }
  }
}

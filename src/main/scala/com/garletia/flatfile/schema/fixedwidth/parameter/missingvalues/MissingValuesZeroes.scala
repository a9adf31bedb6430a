package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues

import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.schema.fftypes.FixedWidthFormats

/**
 * Missing-value strategy that fills a field whose type code appears in
 * FixedWidthFormats.zeroFillMissings with '0'. Every other type code gets a space.
 */
class MissingValuesZeroes extends MissingValuesStrategy{

  override protected val DEFAULT_MISSING_CHAR: Char = ' '

  private val ZEROES: Char = '0'

  override def getMissingCharByElementTypeFormat(typeFormat: TypeFormat): Char = {

    // The check uses only typeCode, so two formats that share a code get the same filler.
    if (FixedWidthFormats.zeroFillMissings.contains(typeFormat.typeCode)){
      ZEROES
    } else {
      getDefaultMissingChar
    }
  }
}

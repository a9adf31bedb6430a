/*
 * Chooses how a missing fixed-width value is written. Zero-fill type codes and binary formats
 * write a numeric zero through their own format. Every other type writes maxLength copies of the
 * default missing char, which here is a space.
 */
package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.strategy.previous

import com.garletia.flatfile.lexical.{FlatFileWriter, TypeFormat}
import com.garletia.flatfile.schema.fftypes.FlatFileFormat
import com.garletia.flatfile.schema.fftypes.FixedWidthFormats.{zeroFillMissings => zeroFillTypes}

class MissingValuesZeroesPreviousBehavior extends MissingValuesStrategyPreviousBehavior {

  override protected val DEFAULT_MISSING_CHAR: Char = ' '

  override def getMissingCharBehaviorFunctionByElementTypeFormat(
      typeFormat: TypeFormat
  ): FlatFileWriter => Unit = { (writer: FlatFileWriter) =>
    {
      // The cast to FlatFileFormat is reached only when the type code is not in zeroFillTypes,
      // because || short-circuits.
      if (zeroFillTypes.contains(typeFormat.typeCode) || typeFormat.asInstanceOf[FlatFileFormat].isBinary)
        typeFormat.write(java.math.BigDecimal.ZERO, writer)
      else writer.writeChar(typeFormat.maxLength, getDefaultMissingChar)
    }
  }

}

package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.strategy.previous

import com.garletia.flatfile.lexical.{FlatFileWriter, TypeFormat}
import com.garletia.flatfile.schema.fftypes.FlatFileFormat

/**
 * The earlier writer's handling of any missing-value character but '0': binary formats write a numeric 0,
 * every other format is filled with the character to its full width.
 */
class MissingValuesCharPreviousBehavior(missChar: Char) extends MissingValuesStrategyPreviousBehavior {

  override protected val DEFAULT_MISSING_CHAR: Char = missChar

  override def getMissingCharBehaviorFunctionByElementTypeFormat(typeFormat: TypeFormat): FlatFileWriter => Unit =
    (writer: FlatFileWriter) =>
      if (typeFormat.asInstanceOf[FlatFileFormat].isBinary) typeFormat.write(0, writer)
      else writer.writeChar(typeFormat.maxLength, getDefaultMissingChar)
}

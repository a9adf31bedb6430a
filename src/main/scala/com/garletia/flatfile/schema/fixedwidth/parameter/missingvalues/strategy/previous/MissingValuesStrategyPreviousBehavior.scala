package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.strategy.previous

import com.garletia.flatfile.lexical.{FlatFileWriter, TypeFormat}
import com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.MissingValuesStrategy

/**
 * A strategy of the earlier writer: it writes a missing value itself, through the function it gives for the
 * value's format, instead of naming a character to fill the value with.
 */
abstract class MissingValuesStrategyPreviousBehavior extends MissingValuesStrategy {

  override def getMissingCharByElementTypeFormat(typeFormat: TypeFormat): Char = getDefaultMissingChar

  def getMissingCharBehaviorFunctionByElementTypeFormat(typeFormat: TypeFormat): FlatFileWriter => Unit
}

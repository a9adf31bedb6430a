/*
 * Contract for building a missing-value strategy from a single configured character.
 */
package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.factory

import com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.MissingValuesStrategy

trait MissingValueStrategyFactory {

  def getMissingValueStrategyByConfig(char: Char): MissingValuesStrategy

}

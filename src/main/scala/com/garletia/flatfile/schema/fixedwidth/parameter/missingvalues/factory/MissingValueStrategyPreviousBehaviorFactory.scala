package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.factory

import com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.MissingValuesStrategy
import com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.strategy.previous.{MissingValuesCharPreviousBehavior, MissingValuesZeroesPreviousBehavior}

/** The earlier writer's strategies: '0' fills zero-fill types with 0, any other character fills the value. */
class MissingValueStrategyPreviousBehaviorFactory extends MissingValueStrategyFactory {

  override def getMissingValueStrategyByConfig(char: Char): MissingValuesStrategy =
    if (char == '0') new MissingValuesZeroesPreviousBehavior
    else new MissingValuesCharPreviousBehavior(char)
}

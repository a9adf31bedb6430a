package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.factory

import com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues._

/** Strategies by character: space, '0', NUL, and U+FFFF for none. */
class MissingValueStrategyExpectedBehaviorFactory extends MissingValueStrategyFactory {

  override def getMissingValueStrategyByConfig(char: Char): MissingValuesStrategy = char match {
    case ' ' => new MissingValuesSpaces
    case '0' => new MissingValuesZeroes
    case '\u0000' => new MissingValuesNulls
    case '\uFFFF' => new MissingValuesNone
    case _ => throw new IllegalArgumentException(s"No missing values strategy for character '$char'")
  }
}

package com.garletia.flatfile.schema.x12

import com.garletia.flatfile.lexical.x12.X12Constants.{
  CharacterRestriction
}

/*
Parser settings.
Each of the *Fail flags selects whether the parser fails on that kind of error
(true) or ignores it (false).
substitutionChar and strChar control character handling.
*/
case class X12ParserConfig(lengthFail: Boolean,
                           charFail: Boolean,
                           countFail: Boolean,
                           unknownFail: Boolean,
                           orderFail: Boolean,
                           unusedFail: Boolean,
                           occursFail: Boolean,
                           syntaxFail: Boolean,
                           codeFail: Boolean,
                           reportDataErrors: Boolean,
                           ackAllSets: Boolean,
                           generate999: Boolean,
                           substitutionChar: Int,
                           strChar: CharacterRestriction)

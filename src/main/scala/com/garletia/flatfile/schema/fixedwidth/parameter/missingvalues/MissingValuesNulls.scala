package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues

import com.garletia.flatfile.lexical.TypeFormat

class MissingValuesNulls extends MissingValuesStrategy{

  override protected val DEFAULT_MISSING_CHAR: Char = '\u0000'

  override def getMissingCharByElementTypeFormat(typeFormat: TypeFormat): Char = {
    getDefaultMissingChar
  }

}

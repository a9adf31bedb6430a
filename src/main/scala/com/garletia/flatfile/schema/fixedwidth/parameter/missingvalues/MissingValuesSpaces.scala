/*
 * Missing-value strategy that fills each missing field with a space, ignoring the element's type
 * format.
 */
package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues

import com.garletia.flatfile.lexical.TypeFormat

class MissingValuesSpaces extends MissingValuesStrategy{

  override protected val DEFAULT_MISSING_CHAR: Char = ' '

  override def getMissingCharByElementTypeFormat(typeFormat: TypeFormat): Char = {
    getDefaultMissingChar
  }
}

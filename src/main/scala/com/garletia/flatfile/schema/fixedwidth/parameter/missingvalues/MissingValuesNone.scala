/*
 * Missing-value strategy that returns its default character only for a FlatFileFormat whose
 * isBinary is true. Any other type format, binary or not, raises LexicalException instead.
 */
package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues

import com.garletia.flatfile.lexical.{LexicalException, TypeFormat}
import com.garletia.flatfile.schema.fftypes.FlatFileFormat

class MissingValuesNone extends MissingValuesStrategy{

  override protected val DEFAULT_MISSING_CHAR: Char = 0xFFFF.toChar

  override def getMissingCharByElementTypeFormat(typeFormat: TypeFormat): Char = {
    typeFormat match {
      // The FlatFileFormat type test comes before isBinary, so formats of other types never reach
      // that check.
      case f: FlatFileFormat if f.isBinary => getDefaultMissingChar
      case _ => throw new LexicalException("The defined character is not an instance of BinaryFormat")
    }
  }
}

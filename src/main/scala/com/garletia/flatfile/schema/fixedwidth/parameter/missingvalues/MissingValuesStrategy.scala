/*
 * Base for missing-value strategies. Each subclass sets DEFAULT_MISSING_CHAR and decides, per
 * element type format, which character fills a missing field, often by returning the default.
 */
package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues

import com.garletia.flatfile.lexical.{LexicalException, TypeFormat}

abstract class MissingValuesStrategy {

  protected val DEFAULT_MISSING_CHAR:Char

  def getMissingCharByElementTypeFormat(typeFormat: TypeFormat): Char

  def getDefaultMissingChar():Char = {
    if(DEFAULT_MISSING_CHAR != null) return DEFAULT_MISSING_CHAR

    throw new LexicalException("There is not a default missingValues character defined for current strategy.")
  }

}

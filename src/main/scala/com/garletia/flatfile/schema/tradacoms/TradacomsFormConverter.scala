/*
 * Turns a schema form name into the TRADACOMS form and rejects any other name.
 */
package com.garletia.flatfile.schema.tradacoms

import com.garletia.flatfile.schema.model.{EdiForm, EdiFormConverter}

object TradacomsFormConverter extends EdiFormConverter {
  /**
   * Only the exact form text matches.
   */
  override def convertEdiForm(value: String): EdiForm = value match {
    case TradacomsForm.text => TradacomsForm
    case _ => throw new IllegalArgumentException(s"Expected ${TradacomsForm.text} schema form, found $value")
  }
}

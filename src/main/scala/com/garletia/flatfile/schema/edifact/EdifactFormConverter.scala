/*
 * Resolves a schema form text to EdiFact, the only form it accepts; any other value throws
 * IllegalArgumentException.
 */
package com.garletia.flatfile.schema.edifact

import com.garletia.flatfile.schema.model.{EdiFact, EdiForm, EdiFormConverter}

object EdifactFormConverter extends EdiFormConverter {
  override def convertEdiForm(value: String): EdiForm = value match {
    case EdiFact.text => EdiFact
    case _ => throw new IllegalArgumentException(s"Expected ${EdiFact.text} schema form, found $value")
  }
}

/*
 * Contract for turning a string value into an EdiForm instance.
 */
package com.garletia.flatfile.schema.model

trait EdiFormConverter {
  def convertEdiForm(value: String): EdiForm
}

/*
 * Base for delimited EDI forms: it passes false to EdiForm and fixes four overridden flags.
 */
package com.garletia.flatfile.schema.model

abstract class DelimitedEdiBase(text: String, layout: SchemaLayout) extends EdiForm(text, layout, false) {
  override val usePositions    = true
  override val inlineComposites = true
  override val multiPartTags    = false
  override val compactYaml      = false
}

package com.garletia.flatfile._1._3._0.lib.schema.model

/**
  * Schema version for a particular EDI form.
  */

case class EdiSchemaVersion(ediForm: EdiForm, version: String) {
  /**
   * The form builds the key, so one version string can give different keys per form.
   */
  def versionKey: String = ediForm.versionKey(version)
}

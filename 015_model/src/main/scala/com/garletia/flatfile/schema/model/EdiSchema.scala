package com.garletia.flatfile.schema.model

case class EdiSchemaVersion(ediForm: EdiForm, version: String) {
  /**
   * The key is derived by ediForm, so the same version string can yield different keys per form.
   */
  def versionKey: String = ediForm.versionKey(version)
}

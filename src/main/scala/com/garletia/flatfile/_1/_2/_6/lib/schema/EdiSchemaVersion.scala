/*
 * Pairs an EDI form with a version, keyed via the form's versionKey.
 */
package com.garletia.flatfile._1._2._6.lib.schema

case class EdiSchemaVersion(ediForm: EdiSchema.EdiForm, version: String) {
  def versionKey: String = ediForm.versionKey(version)
}

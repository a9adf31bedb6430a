/*
 * Shared schema map key names for length bounds and format.
 */
package com.garletia.flatfile.schema.model

trait FormatHandling {
  val lengthKey    = "length"
  val minLengthKey = "minLength"
  val maxLengthKey = "maxLength"
  val formatKey    = "format"
}

/*
 * Holds the map key names used to read format field settings.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model

trait FormatHandling {
  // Format fields
  val lengthKey    = "length"
  val minLengthKey = "minLength"
  val maxLengthKey = "maxLength"
  val formatKey    = "format"

}

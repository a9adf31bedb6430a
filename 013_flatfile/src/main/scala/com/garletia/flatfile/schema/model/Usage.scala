package com.garletia.flatfile.schema.model

/**
 * Each usage object passes its one-letter code to Usage.
 */
case object MandatoryUsage extends Usage("M")
case object OptionalUsage extends Usage("O")

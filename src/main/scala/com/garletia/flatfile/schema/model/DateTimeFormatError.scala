package com.garletia.flatfile.schema.model

/**
 * A date or time value that does not match the format its qualifier names.
 */
case class DateTimeFormatError(c: SegmentComponent, copyOfBadElement: Option[String] = None, isTime: Boolean = false)
  extends RuleError(c, copyOfBadElement)

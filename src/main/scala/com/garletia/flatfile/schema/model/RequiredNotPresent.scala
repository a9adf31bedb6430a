/*
 * Case class forwarding both fields to RuleError, so callers may omit the element copy.
 */
package com.garletia.flatfile.schema.model

case class RequiredNotPresent(c: SegmentComponent, copyOfBadElement: Option[String] = None) extends RuleError(c, copyOfBadElement)

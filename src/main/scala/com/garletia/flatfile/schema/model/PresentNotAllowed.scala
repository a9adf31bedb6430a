/*
 * RuleError case class forwarding its component and optional element copy; the copy defaults to
 * None.
 */
package com.garletia.flatfile.schema.model

case class PresentNotAllowed(c: SegmentComponent, copyOfBadElement: Option[String] = None) extends RuleError(c, copyOfBadElement)

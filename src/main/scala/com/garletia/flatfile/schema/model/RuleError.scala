/*
 * Abstract RuleResult holding the affected component and an optional copy of the offending
 * element.
 */
package com.garletia.flatfile.schema.model

abstract class RuleError(
                          val comp: SegmentComponent,
                          val optionalCopyOfBadElement: Option[String]
                        ) extends RuleResult

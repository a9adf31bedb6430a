/*
 * Abstract rule over segment components whose subclasses check a map of string-keyed values in
 * verify.
 */
package com.garletia.flatfile.schema.model

import java.util

import com.garletia.flatfile.schema.log.Logging

abstract class Rule(
                     val code: String,
                     val components: List[SegmentComponent]
                   ) extends Logging {

  // The constructor throws IllegalArgumentException on an empty list, so verify always sees at
  // least one component.
  if(components.isEmpty) {
    throw new IllegalArgumentException("Component list must not be empty")
  }

  def verify (values: util.Map[String, Object]): RuleResult

}

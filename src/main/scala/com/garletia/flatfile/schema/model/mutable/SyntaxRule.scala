/*
 * Holds a rule code with integer indexes; SegmentComponent.buildRules turns these into built
 * rules.
 */
package com.garletia.flatfile.schema.model.mutable

case class SyntaxRule(code: String, indexes: List[Int])

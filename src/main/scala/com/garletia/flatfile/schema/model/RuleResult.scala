/*
 * Marker trait with no members, extended by NoRuleError and RuleError.
 */
package com.garletia.flatfile.schema.model

trait RuleResult

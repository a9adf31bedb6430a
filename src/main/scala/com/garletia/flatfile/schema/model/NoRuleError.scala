/*
 * Singleton RuleResult that, unlike RuleError subclasses, carries no component or copied element.
 */
package com.garletia.flatfile.schema.model

final object NoRuleError extends RuleResult

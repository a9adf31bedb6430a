/*
 * Mutable segment components carry a name, key, position, usage and repeat count, and are Fixable
 * into the immutable model's SegmentComponent. The companion turns syntax rules into occurrence or
 * semantic rules over already-built immutable components. It also gives a component's total width
 * across its repeats.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.{model => imm}
import com.garletia.flatfile.schema.model.{OccurrenceRule, Rule, SemanticRule, Usage}

abstract class SegmentComponent(
    var name: Option[String],
    var key: String,
    val position: Int,
    var usage: Usage,
    var count: Int
) extends Fixable[imm.SegmentComponent] {
  def copy(): SegmentComponent

  def maxSize: Int
}

object SegmentComponent {

  def buildRules(rules: List[SyntaxRule],
                 comps: List[imm.SegmentComponent],
                 isSchemaCompositeInline: Boolean): List[Rule] =
    rules.map(
      rule => {
        val code = rule.code
        // Each rule index is matched against a component's position, not its list index. An
        // unmatched position aborts the whole build with an IllegalArgumentException that lists
        // every rule.
        val rcomps = rule.indexes map { index =>
          comps.find(_.position == index) match {
            case Some(c) => c
            case _ =>
              throw new IllegalArgumentException(
                s"position not found $index in rule: $rules"
              )
          }
        }
        // Only the five occurrence codes and the date-time validation code are accepted, and each
        // built rule gets the same isSchemaCompositeInline flag.
        code match {
          case OccurrenceRule.OneOrMoreCode =>
            OccurrenceRule.OneOrMore(rcomps, isSchemaCompositeInline)
          case OccurrenceRule.IfFirstThenAllCode =>
            OccurrenceRule.IfFirstThenAll(rcomps, isSchemaCompositeInline)
          case OccurrenceRule.OneOrNoneCode =>
            OccurrenceRule.OneOrNone(rcomps, isSchemaCompositeInline)
          case OccurrenceRule.IfFirstThenMoreCode =>
            OccurrenceRule.IfFirstThenMore(rcomps, isSchemaCompositeInline)
          case OccurrenceRule.AllOrNoneCode =>
            OccurrenceRule.AllOrNone(rcomps, isSchemaCompositeInline)
          case SemanticRule.ValidateByDateTimeCode =>
            SemanticRule.ValidateByDateTime(rcomps, isSchemaCompositeInline)
          case _ =>
            throw new IllegalArgumentException(s"invalid syntax note code $code")
        }
      }
    )

  /**
   * Example: an element with maxSize 5 and count 3 gives 15.
   */
  def compMaxSize(comp: SegmentComponent): Int = {
    comp match {
      case ec: BaseElementComponent   => ec.maxSize * ec.count
      case cc: BaseCompositeComponent => cc.maxSize * cc.count
    }
  }
}

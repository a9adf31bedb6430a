package com.garletia.flatfile.schema.model

import java.util

/**
 * Occurrence rules over the components of a segment or composite (the syntax notes of X12:
 * R, C, E, L, P). A composite counts as present when any of its values is present; with composites
 * inline (values in the segment map) those are its components' keys, otherwise its own key.
 */
abstract class OccurrenceRule(code: String, comps: List[SegmentComponent], isSchemaCompositeInline: Boolean)
  extends Rule(code, comps) {

  def present(comp: SegmentComponent, values: util.Map[String, Object]): Boolean =
    SegmentComponent.isPresent(comp, values, isSchemaCompositeInline)

  def presentComps(values: util.Map[String, Object]): List[SegmentComponent] = components.filter(present(_, values))

  def missing(values: util.Map[String, Object]): RuleResult = components.find(!present(_, values)) match {
    case Some(c) => RequiredNotPresent(c)
    case None => NoRuleError
  }
}

object OccurrenceRule {
  val OneOrMoreCode = "R"
  val IfFirstThenAllCode = "C"
  val OneOrNoneCode = "E"
  val IfFirstThenMoreCode = "L"
  val AllOrNoneCode = "P"

  /** At least one of the components must be present. */
  case class OneOrMore(comps: List[SegmentComponent], isSchemaCompositeInline: Boolean)
    extends OccurrenceRule(OneOrMoreCode, comps, isSchemaCompositeInline) {
    def verify(values: util.Map[String, Object]): RuleResult =
      if (presentComps(values).nonEmpty) NoRuleError else RequiredNotPresent(comps.head)
  }

  /** If the first component is present, all the others must be present. */
  case class IfFirstThenAll(comps: List[SegmentComponent], isSchemaCompositeInline: Boolean)
    extends OccurrenceRule(IfFirstThenAllCode, comps, isSchemaCompositeInline) {
    def verify(values: util.Map[String, Object]): RuleResult =
      if (present(comps.head, values)) missing(values) else NoRuleError
  }

  /** At most one of the components may be present. */
  case class OneOrNone(comps: List[SegmentComponent], isSchemaCompositeInline: Boolean)
    extends OccurrenceRule(OneOrNoneCode, comps, isSchemaCompositeInline) {
    def verify(values: util.Map[String, Object]): RuleResult = presentComps(values) match {
      case _ :: second :: _ => PresentNotAllowed(second)
      case _ => NoRuleError
    }
  }

  /** If the first component is present, at least one of the others must be present. */
  case class IfFirstThenMore(comps: List[SegmentComponent], isSchemaCompositeInline: Boolean)
    extends OccurrenceRule(IfFirstThenMoreCode, comps, isSchemaCompositeInline) {
    def verify(values: util.Map[String, Object]): RuleResult =
      if (present(comps.head, values) && !comps.tail.exists(present(_, values)))
        RequiredNotPresent(comps.tail.headOption.getOrElse(comps.head))
      else NoRuleError
  }

  /** If any of the components is present, all must be present. */
  case class AllOrNone(comps: List[SegmentComponent], isSchemaCompositeInline: Boolean)
    extends OccurrenceRule(AllOrNoneCode, comps, isSchemaCompositeInline) {
    def verify(values: util.Map[String, Object]): RuleResult =
      if (presentComps(values).nonEmpty) missing(values) else NoRuleError
  }
}

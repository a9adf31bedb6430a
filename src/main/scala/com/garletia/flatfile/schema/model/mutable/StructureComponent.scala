/*
 * Group and loop-wrapper components of a mutable structure, plus the structure itself. Each one
 * becomes immutable through fix and build: a group fixes its children and hands them to the form's
 * sequence builder under its own ident, and Structure.build does the same for each area without a
 * group name.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model
import com.garletia.flatfile.schema.model.{EdiForm, SegmentPosition, StructureSequence, Usage}

/**
 * Component of a mutable structure.
 */
abstract class StructureComponent(val position: SegmentPosition, var usage: Usage)
  extends Fixable[model.StructureComponent] {
  def count: Int
  def ident: String
  def copy(): StructureComponent
}

object StructureComponent {
  /** Builds the immutable sequence of the components, split by the form's subsequence builder. */
  def buildSequence(form: EdiForm, comps: List[StructureComponent], group: Option[String]): StructureSequence =
    form.sequence(comps.map(_.fix(form)), group)
}

/**
 * The components must not be empty, because the position is taken from the first one.
 */
case class GroupComponent(ident: String, use: Usage, var count: Int, var components: List[StructureComponent],
  var optKey: Option[String], var areaRef: Option[String] = None)
  extends StructureComponent(components.head.position, use) {

  /** Reference to the segment that starts the group. */
  def leadRef: Option[ReferenceComponent] = components.headOption match {
    // Descends through nested groups at the head, so [group [ref A, ...], ...] gives A; a loop
    // wrapper at the head gives None.
    case Some(r: ReferenceComponent) => Some(r)
    case Some(g: GroupComponent) => g.leadRef
    case _ => None
  }

  /**
   * The group ident is passed so the sequence is built as a group sequence, and the position is
   * passed as Some.
   */
  override def build(form: EdiForm): model.GroupComponent = model.GroupComponent(ident, usage, count,
    StructureComponent.buildSequence(form, components, Some(ident)), optKey, Some(position), areaRef)

  /**
   * The copy shares the same components list.
   */
  override def copy(): GroupComponent = new GroupComponent(ident, usage, count, components, optKey, areaRef)
}

case class LoopWrapperComponent(open: Segment, close: Segment, start: SegmentPosition, endPosition: SegmentPosition,
  use: Usage, groupId: String, wrapped: GroupComponent) extends StructureComponent(start, use) {
  /**
   * A wrapper always counts as one occurrence.
   */
  def count: Int = 1
  def ident: String = groupId

  /**
   * The cast narrows the result of fix to GroupComponent, which is what the group's build returns.
   */
  override def build(form: EdiForm): model.LoopWrapperComponent = model.LoopWrapperComponent(open.fix(form),
    close.fix(form), start, endPosition, usage, groupId, wrapped.fix(form).asInstanceOf[model.GroupComponent])

  override def copy(): LoopWrapperComponent =
    new LoopWrapperComponent(open, close, start, endPosition, usage, groupId, wrapped)
}

case class Structure(ident: String, name: String, group: Option[String], var areas: Map[String, List[StructureComponent]]) {
  /**
   * Each area is sequenced with the version's form and no group name.
   */
  def build(version: model.EdiSchemaVersion): model.Structure = model.Structure(ident, name, group,
    areas.map { case (area, comps) => area -> StructureComponent.buildSequence(version.ediForm, comps, None) }, version)
}

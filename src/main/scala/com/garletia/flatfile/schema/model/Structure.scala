/*
 * A message structure holds its sequences keyed by area code and lazily derives what it uses by
 * walking those sequences recursively: the segments, the loop wrappers, the start tags, the
 * composites, the elements and the type codes. Each derived set is built once, on first access,
 * from areas. The companion builds a structure either from optional heading, detail and summary
 * sequences or from any area map.
 */
package com.garletia.flatfile.schema.model

import scala.collection.immutable.ListMap

/**
 * Structure (message) definition: its sequences by area code; areas "1", "2" and "3" are heading,
 * detail and summary.
 */
class Structure(val ident: String, val name: String, val group: Option[String],
  val areas: Map[String, StructureSequence], val version: EdiSchemaVersion) {
  def heading: Option[StructureSequence] = areas.get(Structure.headingArea)
  def detail: Option[StructureSequence] = areas.get(Structure.detailArea)
  def summary: Option[StructureSequence] = areas.get(Structure.summaryArea)
  /** The areas in the order of their codes. */
  lazy val sections: List[(String, StructureSequence)] = areas.toList.sortBy(_._1)

  /**
   * Groups add nothing themselves but are searched inside; loop wrappers add their open and close
   * segments along with the segments they wrap.
   */
  private def segsr(comps: List[StructureComponent], acc: Set[Segment]): Set[Segment] = comps.foldLeft(acc) {
    case (a, ref: ReferenceComponent) => a + ref.segment
    case (a, wrap: LoopWrapperComponent) => segsr(wrap.wrapped.seq.items, a + wrap.open + wrap.close)
    case (a, grp: GroupBase) => segsr(grp.seq.items, a)
    case (a, _) => a
  }

  lazy val segmentsUsed: Set[Segment] = areas.values.foldLeft(Set[Segment]())((acc, seq) => segsr(seq.items, acc))

  /** The loop wrappers at any depth, each before those it wraps. */
  lazy val loopWrappers: List[LoopWrapperComponent] = {
    // Each wrapper comes before the wrappers nested in it, so a wrapper A that holds a wrapper B
    // gives A, B.
    def wrappers(items: List[StructureComponent]): List[LoopWrapperComponent] = items.flatMap {
      case wrap: LoopWrapperComponent => wrap :: wrappers(wrap.wrapped.seq.items)
      case grp: GroupBase => wrappers(grp.seq.items)
      case _ => Nil
    }
    areas.values.toList.flatMap(seq => wrappers(seq.items))
  }

  /** The tags that start a segment or a loop of the structure. */
  lazy val startTags: Set[String] = segmentsUsed.map(_.tag) ++ loopWrappers.map(_.startCode)

  /**
   * The fold pair holds composites and elements; nested composites recurse, adding each composite
   * as well as its elements.
   */
  private def compsr(comps: List[SegmentComponent], acc: (Set[Composite], Set[Element])): (Set[Composite], Set[Element]) =
    comps.foldLeft(acc) {
      case ((cs, es), e: BaseElementComponent) => (cs, es + e.element)
      case ((cs, es), c: BaseCompositeComponent) => compsr(c.composite.components, (cs + c.composite, es))
    }

  /**
   * Both sets come from a single pass over the segments used.
   */
  private lazy val (composites, elements) =
    segmentsUsed.foldLeft((Set[Composite](), Set[Element]()))((acc, seg) => compsr(seg.components, acc))

  def compositesUsed: Set[Composite] = composites
  def elementsUsed: Set[Element] = elements
  lazy val typeCodes: Set[String] = segmentsUsed.flatMap(_.typeCodes)

  override def toString: String = s"Structure($ident)"
}

object Structure {
  val headingArea = "1"
  val detailArea = "2"
  val summaryArea = "3"

  def apply(ident: String, name: String, group: Option[String], heading: Option[StructureSequence],
    detail: Option[StructureSequence], summary: Option[StructureSequence], version: EdiSchemaVersion): Structure =
    // ListMap keeps the heading, detail, summary order, and absent sequences are dropped: with
    // only heading and summary, the areas are "1" and "3".
    new Structure(ident, name, group, ListMap(List(headingArea -> heading, detailArea -> detail,
      summaryArea -> summary).collect { case (k, Some(s)) => (k, s) }: _*), version)

  def apply(ident: String, name: String, group: Option[String], areas: Map[String, StructureSequence],
    version: EdiSchemaVersion): Structure = new Structure(ident, name, group, areas, version)
}

package com.garletia.flatfile.schema.model

/**
 * Segment definition. The tag is what appears in the data; the ident names the definition (the
 * same as the tag except for variants).
 */
class Segment(val ident: String, val tag: String, val name: String, val components: List[SegmentComponent],
  val rules: List[Rule]) {
  val keys: Array[String] = SegmentComponent.collectKeys(components, Nil)
  lazy val typeCodes: Set[String] = SegmentComponent.collectTypeCodes(components, Set())
  override def toString: String = s"Segment($ident)"
}

object Segment {
  def apply(ident: String, tag: String, name: String, comps: List[SegmentComponent], rules: List[Rule]): Segment =
    new Segment(ident, tag, name, comps, rules)
  def apply(tag: String, name: String, comps: List[SegmentComponent], rules: List[Rule]): Segment =
    new Segment(tag, tag, name, comps, rules)
}

/**
 * Variant of a segment, told apart from the other variants of its tag by the code sets of its
 * variant elements. varValues pairs the index of the component in the segment with the element
 * component marked as variant (for a composite, its first element).
 */
class VariantSegment(ident: String, tag: String, name: String, components: List[SegmentComponent], rules: List[Rule],
  val varIdent: String) extends Segment(ident, tag, name, components, rules) {
  val varValues: Seq[(Int, SegmentComponent)] = {
    def first(comp: SegmentComponent): SegmentComponent = comp match {
      case c: BaseCompositeComponent if c.composite.components.nonEmpty => first(c.composite.components.head)
      case c => c
    }
    components.zipWithIndex.map { case (c, i) => (i, first(c)) }.collect {
      case (i, e: DelimitedElementComponent) if e.variant => (i, e)
    }
  }
}

object VariantSegment {
  def apply(ident: String, tag: String, name: String, comps: List[SegmentComponent], rules: List[Rule], varIdent: String): VariantSegment =
    new VariantSegment(ident, tag, name, comps, rules, varIdent)
  def apply(ident: String, tag: String, name: String, comps: List[SegmentComponent], rules: List[Rule]): VariantSegment =
    new VariantSegment(ident, tag, name, comps, rules, ident)
}

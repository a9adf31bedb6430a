/*
 * Builds a small X12 model for the model tests. Elements get a char type of length 0 to 10, and
 * their codes map to themselves. A plain segment has one optional element keyed tag + "01". A
 * variant segment starts with a mandatory, variant-marked element holding one code, followed by a
 * plain second element. Positions all lie in area "1", and sequences and groups are built by the
 * form's own sequence method, so group sequences carry the group id.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.schema.tradacoms.TradacomsSchemaDefs

/** Small definitions the model tests build on. */
object Fixtures {
  val form: EdiForm = X12
  val version = EdiSchemaVersion(form, "005010")
  def elem(id: String, codes: String*): Element =
    Element(id, id + " name", TradacomsSchemaDefs.buildType("char", 0, 10), codes.map(c => c -> c).toMap)
  def ecomp(e: Element, key: String, pos: Int, use: Usage = OptionalUsage, variant: Boolean = false) =
    DelimitedElementComponent(e, None, key, pos, use, 1, None, variant)
  def seg(tag: String): Segment = Segment(tag, tag + " segment", List(ecomp(elem("E1"), tag + "01", 1)), Nil)
  def variant(tag: String, id: String, code: String): VariantSegment = VariantSegment(id, tag, id,
    List(ecomp(elem("Q" + code, code), tag + "01", 1, MandatoryUsage, variant = true), ecomp(elem("V"), tag + "02", 2)), Nil)
  def pos(slot: String) = DefinedPosition("1", slot)
  def ref(s: Segment, slot: String, use: Usage = OptionalUsage, cnt: Int = 1) = ReferenceComponent(s, pos(slot), use, cnt)
  def sequence(items: List[StructureComponent], group: Option[String] = None, f: EdiForm = form) = f.sequence(items, group)
  def group(id: String, items: List[StructureComponent], use: Usage = OptionalUsage, cnt: Int = 1, f: EdiForm = form) =
    GroupComponent(id, use, cnt, sequence(items, Some(id), f))
}

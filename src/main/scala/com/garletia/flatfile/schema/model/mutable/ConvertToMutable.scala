/*
 * Each area's components are rebuilt through nested helpers: structComp turns references, groups
 * and loop wrappers into mutable ones, segment and composite rebuild their component buffers, and
 * component picks the mutable class for each element or composite use. The helpers share one
 * element cache that lives only for a single call.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.{model => imm}

import scala.collection.mutable

/**
 * Turns an immutable structure back into a mutable one. Each use of a composite or segment gets its own
 * mutable copy, so one use can be changed without the others; elements stay shared. Every component keeps
 * its key.
 */
object ConvertToMutable {

  def buildMutableStructure(struct: imm.Structure): Structure = {
    // Keyed by the immutable element, so every use of the same element within this one conversion
    // gets the same mutable Element.
    val elements = mutable.Map[imm.Element, Element]()

    def element(e: imm.Element) = elements.getOrElseUpdate(e, Element(e.ident, e.name, e.typeFormat, e.codeSet))

    def rules(rs: List[imm.Rule]) = rs.map(r => SyntaxRule(r.code, r.components.map(_.position)))

    // A name is stored only when it differs from the element's or composite's own name, so a use
    // named like its element gets None.
    def name(c: imm.SegmentComponent, dflt: String) = if (c.name == dflt) None else Some(c.name)

    def composite(c: imm.Composite): Composite =
      Composite(c.ident, c.name, c.components.map(component).toBuffer, rules(c.rules), c.maxLength)

    def component(c: imm.SegmentComponent): SegmentComponent = c match {
      case d: imm.DelimitedElementComponent => DelimitedElementComponent(element(d.element),
        name(d, d.element.name), d.key, d.position, d.usage, d.count, d.value, d.variant)
      case d: imm.DelimitedCompositeComponent => DelimitedCompositeComponent(composite(d.composite),
        name(d, d.composite.name), d.key, d.position, d.usage, d.count)
      case f: imm.FixedElementComponent => FixedElementComponent(element(f.element), name(f, f.element.name),
        f.key, f.position, f.usage, f.count, f.value, f.tagPart, f.controlVal, f.offset)
      case f: imm.FixedCompositeComponent => FixedCompositeComponent(composite(f.composite),
        name(f, f.composite.name), f.key, f.position, f.usage, f.count, f.controlVal, f.offset)
    }

    def segment(s: imm.Segment): Segment = s match {
      case v: imm.VariantSegment =>
        // Variant segments are rebuilt as VariantSegment and keep their varIdent; every other
        // segment becomes a plain Segment.
        new VariantSegment(v.ident, v.tag, v.name, v.components.map(component).toBuffer, rules(v.rules), v.varIdent)
      case _ => Segment(s.ident, s.tag, s.name, s.components.map(component).toBuffer, rules(s.rules))
    }

    def group(g: imm.GroupComponent): GroupComponent =
      // The existing key is passed as Some, so the rebuilt group keeps it instead of deriving a
      // new one.
      GroupComponent(g.ident, g.usage, g.count, g.seq.items.map(structComp), Some(g.key), g.areaRef)

    def structComp(c: imm.StructureComponent): StructureComponent = c match {
      case r: imm.ReferenceComponent => ReferenceComponent(segment(r.segment), r.position, r.usage, r.count, Some(r.key))
      case g: imm.GroupComponent => group(g)
      // The open and close segments each become their own mutable copy, like any referenced
      // segment.
      case w: imm.LoopWrapperComponent => LoopWrapperComponent(segment(w.open), segment(w.close), w.position,
        w.endPosition, w.usage, w.groupId, group(w.wrapped))
    }

    // Only the component lists are kept; Structure.build splits them into subsequences again
    // through the form.
    Structure(struct.ident, struct.name, struct.group, struct.areas.map { case (k, seq) => k -> seq.items.map(structComp) })
  }
}

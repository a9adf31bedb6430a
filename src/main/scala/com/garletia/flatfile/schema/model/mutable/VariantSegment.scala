/*
 * Mutable segment variant that builds into an immutable variant segment for an EDI form.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model.EdiForm

/**
  * Segment that is a variant of another
  */
class VariantSegment(id: String, tg: String, nm: String, comps: scala.collection.mutable.Buffer[SegmentComponent], rls: List[SyntaxRule], var varIdent: String)
  extends Segment(id, tg, nm, comps, rls) {

  override def build(form: EdiForm) = {
    // Components are fixed for the form before the rules are built from them.
    val comps = components.map(c => c.fix(form)).toList
    val occurs = SegmentComponent.buildRules(rules,comps,form.inlineComposites)

    com.garletia.flatfile.schema.model.VariantSegment(ident, tag, name, comps, occurs, varIdent)
  }

  /**
   * The copy gets an empty identifier and keeps everything else.
   */
  override def copy() = new VariantSegment("", tag, name, components, rules, varIdent)
}

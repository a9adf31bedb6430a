/*
 * Mutable segment definition that turns into a model segment for a form; the fix it inherits from
 * UniqueFixable calls build once per form and reuses the result. build fixes each component,
 * derives the occurrence rules from them, and returns a VariantSegment when the variant flag is
 * set.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model
import com.garletia.flatfile.schema.model.VariantSegment
import com.garletia.flatfile.schema.model.EdiForm

import scala.collection.mutable.Buffer

case class Segment(var ident: String,
                   var tag: String,
                   var name: String,
                   var components: Buffer[SegmentComponent],
                   var rules: List[SyntaxRule],
                   var variant: Boolean = false,
                   copied: Boolean = false)
    extends UniqueFixable[model.Segment]
    with Serializable {

  override def build(form: EdiForm): model.Segment = {
    // Components are fixed before the rules, because buildRules works on the fixed list.
    val comps = components.map(_.fix(form)).toList
    val occurs = SegmentComponent.buildRules(rules, comps, form.inlineComposites)
    if (variant) {
      VariantSegment(ident, tag, name, comps, occurs)
    } else
      model.Segment(ident, tag, name, comps, occurs)
  }

  def copy(qual: String): Segment = {
    // The copy keeps the variant flag and is marked copied; map gives a new buffer holding the
    // same components.
    new Segment(ident + "-" + qual, tag, name, this.components.map(x => x), rules, variant, true)
  }

  def copy(): Segment = {
    // A segment already marked copied is returned as it is, so copying a copy makes no further
    // copy.
    if (copied)
      this
    else
      new Segment(ident, tag, name, components.map(x => x), rules, variant, true)
  }
}

/*
 * Mutable composite that holds editable components and syntax rules, and builds an immutable model
 * composite for a given form.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model._

import scala.collection.mutable

case class Composite(var ident: String, var name: String, var components: mutable.Buffer[SegmentComponent], var rules: List[SyntaxRule], var maxLength: Int) extends UniqueFixable[com.garletia.flatfile.schema.model.Composite] {
  override def build(form: EdiForm): com.garletia.flatfile.schema.model.Composite = {
    // The components are fixed first, so the next step builds the rules against the fixed list.
    val comps = components.map(_.fix(form)).toList
    val occurs = SegmentComponent.buildRules(rules, comps, form.inlineComposites())
    new com.garletia.flatfile.schema.model.Composite(ident, name, comps, occurs, maxLength)
  }

  /**
   * The new instance shares the same components buffer, so edits to that buffer show in both.
   */
  def copy(): Composite = new Composite(ident, name, components, rules, maxLength)
}

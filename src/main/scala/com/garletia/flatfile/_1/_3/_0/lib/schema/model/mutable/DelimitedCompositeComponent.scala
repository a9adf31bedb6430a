/*
 * Mutable delimited composite component that is turned into its immutable model form for a given
 * EdiForm, with a field-for-field copy.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model.mutable
import com.garletia.flatfile._1._3._0.lib.schema.model
import com.garletia.flatfile._1._3._0.lib.schema.model.{EdiForm, Usage}

case class DelimitedCompositeComponent(comp: Composite, nm: Option[String], ky: String, pos: Int, use: Usage, cnt: Int) extends BaseCompositeComponent(comp, nm, ky, pos, use, cnt) with Fixable[model.DelimitedCompositeComponent] {
  /**
   * The referenced composite is fixed for the same form first, so the built component holds an
   * immutable composite, not this mutable one.
   */
  def build(form: EdiForm): model.DelimitedCompositeComponent = model.DelimitedCompositeComponent(composite.fix(form), name, key, position, usage, count)

  /**
   * The copy keeps the same composite object, so changes made through either instance's composite
   * are seen by both.
   */
  override def copy(): DelimitedCompositeComponent = DelimitedCompositeComponent(composite, name, key, position, usage, count)
}

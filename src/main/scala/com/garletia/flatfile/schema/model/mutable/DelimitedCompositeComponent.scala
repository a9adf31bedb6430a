/*
 * Mutable delimited composite component that builds its model version by fixing its composite
 * against the form; copy reuses the same composite and every other field.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model._

case class DelimitedCompositeComponent(comp: Composite, nm: Option[String], ky: String, pos: Int, use: Usage, cnt: Int)
  extends BaseCompositeComponent(comp, nm, ky, pos, use, cnt) {
  override def build(form: EdiForm) = new com.garletia.flatfile.schema.model.DelimitedCompositeComponent(composite.fix(form), name, key, position, usage, count)

  override def copy(): DelimitedCompositeComponent = new DelimitedCompositeComponent(composite, name, key, position, usage, count)
}

/*
 * A mutable fixed-width composite use that builds the immutable FixedCompositeComponent, passing
 * on its name, key, position, usage, count, controlVal and offset.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model._

case class FixedCompositeComponent(comp: Composite, nm: Option[String], ky: String, pos: Int, use: Usage, cnt: Int, var controlVal: Option[String], var offset: Int)
  extends BaseCompositeComponent(comp, nm, ky, pos, use, cnt) {

  /**
   * The composite is a UniqueFixable, so it is built once per form and shared by every use.
   */
  override def build(form: EdiForm) = com.garletia.flatfile.schema.model.FixedCompositeComponent(composite.fix(form), name, key, position, usage, count, controlVal, offset)

  /**
   * Unlike FixedElementComponent.copy, this keeps both controlVal and offset, and it shares the
   * same Composite.
   */
  override def copy(): FixedCompositeComponent =
    new FixedCompositeComponent(composite, name, key, position, usage, count, controlVal, offset)
}

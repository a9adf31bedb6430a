/*
 * Mutable delimited element component that builds its immutable model form, carrying a mutable
 * variant flag, and compares by content rather than by slot.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model.mutable
import com.garletia.flatfile._1._3._0.lib.schema.model
import com.garletia.flatfile._1._3._0.lib.schema.model.{EdiForm, Usage}

/**
 * The variant flag is a var and is passed into both build and copy.
 */
case class DelimitedElementComponent(elem: Element, nm: Option[String], ky: String, pos: Int, use: Usage, cnt: Int, vl: Option[String] = None, var variant: Boolean = false) extends BaseElementComponent(elem, nm, ky, pos, use, cnt, vl) with Fixable[model.DelimitedElementComponent] {
  /**
   * The element is fixed for the form before being wrapped.
   */
  def build(form: EdiForm): model.DelimitedElementComponent = model.DelimitedElementComponent(element.fix(form), name, key, position, usage, count, value, variant)

  override def copy(): DelimitedElementComponent = DelimitedElementComponent(element, name, key, position, usage, count, value, variant)

  // Equality ignores key and position
  override def equals(o: Any): Boolean = o match {
    // Two components with the same element and settings at different positions, such as 1 and 4,
    // compare equal.
    case that: DelimitedElementComponent => elem == that.elem && name == that.name && usage == that.usage && count == that.count && value == that.value && variant == that.variant
    case _ => false
  }
  /**
   * It sums the same six fields that equals compares, so equal instances get equal hash codes.
   */
  override def hashCode(): Int = elem.hashCode() + name.hashCode() + usage.hashCode() + count.hashCode() + value.hashCode() + variant.hashCode()
}

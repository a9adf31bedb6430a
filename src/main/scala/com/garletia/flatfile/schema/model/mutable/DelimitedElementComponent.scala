/*
 * Mutable delimited element component with an extra variant flag; it builds its model version by
 * fixing its element against the form, and defines its own equality.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model._

case class DelimitedElementComponent(elem: Element, nm: Option[String], ky: String, pos: Int, use: Usage, cnt: Int,
                                     vl: Option[String] = None, var variant: Boolean = false) extends BaseElementComponent(elem, nm, ky, pos, use, cnt, vl) {
  override def build(form: EdiForm): com.garletia.flatfile.schema.model.DelimitedElementComponent =
    new com.garletia.flatfile.schema.model.DelimitedElementComponent(element.fix(form), name, key, position, usage, count, value, variant)

  override def copy(): DelimitedElementComponent =
    new DelimitedElementComponent(element, name, key, position, usage, count, value, variant)

  /**
   * Equality compares the constructor's elem rather than the current element field, and ignores
   * key and position, so components that differ only there are equal.
   */
  override def equals(o: Any): Boolean = {
    o match {
      case that: DelimitedElementComponent => this.elem == that.elem && this.name == that.name && this.usage == that.usage && this.count == that.count && this.value == that.value && this.variant == that.variant
      case _ => false
    }
  }
  override def hashCode(): Int = {
    // Sums the hashes of the same fields that equality compares, so equal components hash alike.
    this.elem.hashCode() + this.name.hashCode() + this.usage.hashCode() + this.count + this.value.hashCode() + this.variant.hashCode()
  }
}

/*
 * Mutable element definition whose fields can be reassigned; build freezes their current values
 * into the immutable model element, and copy makes an independent holder of the same values.
 */
package com.garletia.flatfile.schema.model.mutable
import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.schema.model
import com.garletia.flatfile.schema.model.EdiForm

case class Element(var ident: String, var name: String, var typeFormat: TypeFormat, var codeSet: Map[String, String]) extends UniqueFixable[model.Element] {
  def build(form: EdiForm): model.Element = model.Element(ident, name, typeFormat, codeSet)

  def copy(): Element = Element(ident, name, typeFormat, codeSet)
}

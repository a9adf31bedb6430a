/*
 * Describes an element by identifier, name, type format and a map of code values.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.lexical.TypeFormat

case class Element(
    id: String,
    nm: String,
    typeFormat: TypeFormat,
    codeSet: Map[String, String]
) extends ComponentBase(id, nm) {}

object Element {
  /**
   * Builds an element whose code set is empty.
   */
  def apply(ident: String, name: String, format: TypeFormat): Element = new Element(ident, name, format, Map.empty)
}

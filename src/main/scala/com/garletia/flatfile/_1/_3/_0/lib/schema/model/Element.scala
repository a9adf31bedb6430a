/*
 * Models a schema element as an id and name plus a lexical type format and code map.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model

import com.garletia.flatfile._1._3._0.lib.lexical.TypeFormat

case class Element (id: String, nm: String, typeFormat: TypeFormat, codeSet: Map[String,String])
  extends ComponentBase(id, nm)

object Element {
  /**
   * Builds an element with an empty code set.
   */
  def apply(ident: String, name: String, format: TypeFormat): Element = new Element(ident, name, format, Map())
}

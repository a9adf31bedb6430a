/*
 * Holds a required count, a set of ident strings and a VariantMatcher; toString lists idents
 * sorted.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model.structseq

case class Terminations(val required: Int, val idents: Set[String], val matcher: VariantMatcher) {
  override def toString(): String =
    "terminations {" + idents.toSeq.sorted.foldLeft("")((acc, i) => acc + " " + i) +
      " } with matcher " + matcher
}

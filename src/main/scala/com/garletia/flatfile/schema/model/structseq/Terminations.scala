/*
 * Groups a required count, an identifier set and a VariantMatcher, with readable text output.
 */
package com.garletia.flatfile.schema.model.structseq

case class Terminations(required: Int, idents: Set[String], matcher: VariantMatcher) {
  /**
   * Sorting the identifiers keeps the output the same whatever the Set's iteration order.
   */
  override def toString(): String =
    "terminations {" + idents.toSeq.sorted.foldLeft("") { (acc, i) => acc + " " + i } + " } with matcher " + matcher
}

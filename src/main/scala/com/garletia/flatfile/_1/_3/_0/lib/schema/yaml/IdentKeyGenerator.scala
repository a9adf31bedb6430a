/*
 * Builds struct keys from the identifier alone, counting uses per nesting level; pushLevel opens a
 * fresh count map and popLevel drops it, so calls must pair around nested structures.
 */
package com.garletia.flatfile._1._3._0.lib.schema.yaml

import com.garletia.flatfile._1._3._0.lib.schema.model.SegmentPosition

import scala.collection.mutable

/** Implements `StructKeyGenerator` by generating fields with numeric suffixes based on ident.
  */
class IdentKeyGenerator extends StructKeyGenerator {
  val levels = mutable.Buffer(mutable.Map.empty[String, Int])

  def structKey(ident: String, pos: SegmentPosition, group: Boolean): String = {
    val counts = levels.last
    val prior = counts.getOrElse(ident, 0)
    counts.put(ident, prior + 1)
    prior match {
      case 0 => ident
      // Repeats get the prior count appended, e.g. "N1" used three times in one level gives "N1",
      // "N11", "N12".
      case _ => s"${ident}${prior}"
    }
  }

  def pushLevel(): Unit = {
    levels.append(mutable.Map.empty)
  }

  def popLevel(): Unit = {
    levels.remove(levels.size - 1)
  }
}

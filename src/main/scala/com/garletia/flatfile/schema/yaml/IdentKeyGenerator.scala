package com.garletia.flatfile.schema.yaml

import com.garletia.flatfile.schema.model.SegmentPosition

import scala.collection.mutable

class IdentKeyGenerator extends StructKeyGenerator {

  /**
   * The base map lets structKey run before any pushLevel.
   */
  val levels = mutable.Buffer(mutable.Map[String,Int]())

  // first use of an ident at the current level returns it as-is, later uses get the prior count appended
  override def structKey(ident: String, pos: SegmentPosition, group: Boolean): String = {
    val counts = levels.last
    val prior = counts.getOrElse(ident,0)
    counts.put(ident,prior+1)
    prior match {
      case 0 => ident
      // Three uses of "seg" give seg, seg1, seg2.
      case _ => s"${ident}${prior}"
    }
  }

  override def pushLevel: Unit = levels.append(mutable.Map[String,Int]())

  /**
   * Pair with pushLevel; popping the base map makes levels.last throw.
   */
  override def popLevel: Unit = levels.remove(levels.size-1)
}

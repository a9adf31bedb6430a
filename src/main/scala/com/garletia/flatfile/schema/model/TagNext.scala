/*
 * Maps strings to tag targets alongside an offset and length; size totals every target's size.
 */
package com.garletia.flatfile.schema.model

case class TagNext(offset:Int, length: Int, targets: Map[String, TagTarget]) extends TagTarget {
  /**
   * An empty map gives 0; targets of sizes 2 and 3 give 5.
   */
  override val size: Int = targets.foldLeft(0)({ case (acc, (_, v)) =>
    acc + v.size
  })
  override def toString: String = {
    val builder: StringBuilder = StringBuilder.newBuilder
    builder.append(s"TagNext($offset, $length):")
    targets.foreach({ case (k,v) =>
      builder.append(s" $k -> $v")
    })
    builder.toString
  }
}

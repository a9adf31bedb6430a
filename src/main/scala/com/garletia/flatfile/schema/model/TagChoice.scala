/*
 * Combines two tag targets; its size is both targets' sizes added.
 */
package com.garletia.flatfile.schema.model

case class TagChoice(left: TagTarget, right: TagTarget) extends TagTarget {
  override val size: Int = left.size + right.size
  override def toString: String = s"TagChoice($left, $right)"
}

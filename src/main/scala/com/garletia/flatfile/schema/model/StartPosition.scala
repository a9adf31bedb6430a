/*
 * A segment position at "0" that reports itself undefined, printing *START*.
 */
package com.garletia.flatfile.schema.model

object StartPosition extends SegmentPosition("0","") {
  override val defined: Boolean = false
  override def toString: String = s"*START*"
}

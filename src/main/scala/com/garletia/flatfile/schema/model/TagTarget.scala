package com.garletia.flatfile.schema.model

/**
 * Target of a (multi-part) tag lookup; size is the number of segments it leads to.
 */
trait TagTarget {
  def size: Int
}

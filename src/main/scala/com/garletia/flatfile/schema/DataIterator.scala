package com.garletia.flatfile.schema

import java.util
import java.util.Map

import scala.collection.AbstractIterator

//   ------   Wrapped Data Access Helpers  ------

class DataIterator(
  base: util.List[util.Map[String, Any]],
  val parent: Option[ParentRef]
) extends AbstractIterator[DataMap] with ParentLink {
  val iterator: util.Iterator[Map[String, Any]] = base.iterator
  /**
   * Reports the whole backing list's size, not how many elements remain unread.
   */
  override def size: Int = base.size
  def hasNext: Boolean = {
    return iterator.hasNext
  }
  private var index = -1
  def next(): DataMap = {
    // Each wrapped map links back to this iterator as its parent, at its index in the list.
    index += 1
    return new DataMap(iterator.next, Some(new IteratorParent(this, index)))
  }
}

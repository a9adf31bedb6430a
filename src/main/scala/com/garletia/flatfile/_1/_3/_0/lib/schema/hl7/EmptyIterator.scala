/*
 * Java iterator with no elements: next yields null, remove throws.
 */
package com.garletia.flatfile._1._3._0.lib.schema.hl7

object EmptyIterator extends java.util.Iterator[Null] {

  def hasNext(): Boolean = false
  def next(): Null = null
  def remove() = throw new UnsupportedOperationException()
}

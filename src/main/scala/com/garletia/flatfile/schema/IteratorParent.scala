/*
 * Links a child to its DataIterator parent, adding an indexed path step such as "[3]".
 */
package com.garletia.flatfile.schema

case class IteratorParent(parentRef: DataIterator, position: Int) extends ParentRef {
  override def pathStep = s"[$position]"
}

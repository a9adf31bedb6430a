/*
 * Links a child to its DataMap parent by key, adding the path step "/key".
 */
package com.garletia.flatfile.schema

case class MapParent(parentRef: DataMap, key: String) extends ParentRef {
  override def pathStep = s"/$key"
}

package com.garletia.flatfile._1._3._0.lib.schema

case class MapParent(parentRef: DataMap, key: String) extends ParentRef {
  /**
   * Key "name" gives the step "/name".
   */
  override def pathStep = s"/$key"
}

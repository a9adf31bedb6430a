package com.garletia.flatfile._1._3._0.lib.schema

trait ParentLink {
  /**
   * None means this item has no parent.
   */
  def parent: Option[ParentRef]
}

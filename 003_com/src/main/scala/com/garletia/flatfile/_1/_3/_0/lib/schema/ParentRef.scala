package com.garletia.flatfile._1._3._0.lib.schema

trait ParentRef {
  def parentRef: ParentLink
  /**
   * One path fragment, such as "/key" or "[0]".
   */
  def pathStep: String
}

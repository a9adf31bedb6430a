/*
 * Anything that may point to a parent reference, where None means no parent.
 */
package com.garletia.flatfile.schema

trait ParentLink {
  def parent: Option[ParentRef]
}

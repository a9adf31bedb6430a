/*
 * A parent link plus the text this level adds to a path.
 */
package com.garletia.flatfile.schema

trait ParentRef {
  def parentRef: ParentLink
  def pathStep: String
}

/*
 * Joins the pathStep of each parent link, root first, by recursing before appending; a wrapper
 * without a parent yields an empty string.
 */
package com.garletia.flatfile.schema

//   ------   Wrapped Data Access Helpers  ------

object DataStructure {
  def path(link: ParentLink): String = {
    val buffer = new StringBuilder
    def step(link: ParentLink):Unit = link.parent match {
      case Some(p) =>
        step(p.parentRef)
        buffer ++= p.pathStep
      case _ => ()
    }
    step(link)
    buffer.toString
  }
}

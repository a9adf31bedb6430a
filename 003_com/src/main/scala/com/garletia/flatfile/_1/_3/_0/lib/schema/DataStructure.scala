package com.garletia.flatfile._1._3._0.lib.schema

//   ------   Wrapped Data Access Helpers  ------

object DataStructure {
  def path(link: ParentLink): String = {
    val buffer = new StringBuilder
    // Recurses to the root before appending, so steps read root to leaf.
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

package com.garletia.flatfile.schema.model

/**
 * Composite definition: a list of components, the rules over them and an overall maximum length.
 */
case class Composite(id: String, nm: String, components: List[SegmentComponent], rules: List[Rule], maxLength: Int)
  extends ComponentBase(id, nm) {
  val keys: Array[String] = SegmentComponent.collectKeys(components, Nil)
}

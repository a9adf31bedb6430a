package com.garletia.flatfile.schema.model

object SegmentComponent {
  // Single-occurrence composites contribute the keys of their own components.
  def collectKeys(comps: List[SegmentComponent], prior: List[String]): Array[String] =
    // Keys are prepended to the accumulator (a composite's in reverse), so the final reverse puts
    // them back in component order.
    comps.foldLeft(prior) { (acc, comp) =>
      if (comp.count == 1) {
        comp match {
          case b: BaseElementComponent =>
            b.key :: acc
          case b: BaseCompositeComponent =>
            b.composite.keys.toList.reverse ::: acc
        }
      } else {
        // Repeated components contribute only their own single key.
        comp.key :: acc
      }
    }.reverse.toArray

  def collectTypeCodes(comps: List[SegmentComponent], prior: Set[String]): Set[String] =
    comps.foldLeft(prior) { (acc, comp) =>
      comp match {
        case b: BaseElementComponent =>
          acc + b.element.typeFormat.typeCode
        case b: BaseCompositeComponent =>
          // Nested composites are walked recursively; the set drops duplicate codes.
          collectTypeCodes(b.composite.components, acc)
      }
    }

  /** Whether the map holds a value of the component; with inline values a single composite counts when any of its own do. */
  def isPresent(comp: SegmentComponent, values: java.util.Map[String, _], inline: Boolean): Boolean = comp match {
    case c: BaseCompositeComponent if inline && c.count == 1 => c.composite.components.exists(isPresent(_, values, inline))
    case c => values.get(c.key) != null
  }
}

sealed abstract class SegmentComponent(
    val name: String,
    val key: String,
    val position: Int,
    val usage: Usage,
    val count: Int
) {
  val ident: String
}

abstract class BaseElementComponent(val element: Element, nm: Option[String], ky: String, pos: Int, use: Usage,
  cnt: Int, val value: Option[String]) extends SegmentComponent(nm.getOrElse(element.name), ky, pos, use, cnt) {
  val ident: String = element.ident
}

abstract class BaseCompositeComponent(val composite: Composite, nm: Option[String], ky: String, pos: Int, use: Usage,
  cnt: Int) extends SegmentComponent(nm.getOrElse(composite.name), ky, pos, use, cnt) {
  val ident: String = composite.ident
}

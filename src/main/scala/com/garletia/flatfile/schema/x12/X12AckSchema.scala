package com.garletia.flatfile.schema.x12

import java.util

import com.garletia.flatfile.schema.SchemaJavaDefs
import com.garletia.flatfile.schema.model._

/**
 * The parts of a 997 or 999 structure that acknowledgments are built and read by: the AK1 and AK9
 * segments, the set response loop (AK2, AK5 or IK5) and the segment note loop (AK3/AK4 or IK3/IK4,
 * CTX), found by segment tag so the structure may come from a schema file.
 */
class X12AckSchema(val structure: Structure) extends SchemaJavaDefs {
  private def find(items: List[StructureComponent], tags: Set[String]): Option[StructureComponent] =
    items.view.flatMap {
      case r: ReferenceComponent => if (tags(r.segment.tag)) Some(r) else None
      case g: GroupBase =>
        if (tags(g.leadSegmentRef.segment.tag)) Some(g) else find(g.seq.items, tags)
      case w: LoopWrapperComponent => find(List(w.wrapped), tags)
      case _ => None
    }.headOption

  private val items = structure.sections.flatMap(_._2.items)
  private def group(tags: String*) = find(items, tags.toSet) match {
    case Some(g: GroupBase) => g
    case _ => throw new IllegalArgumentException(s"No ${tags.head} loop in acknowledgment ${structure.ident}")
  }
  private def ref(in: GroupBase, tags: String*) = find(if (in == null) items else in.seq.items, tags.toSet) match {
    case Some(r: ReferenceComponent) => r
    case Some(g: GroupBase) => g.leadSegmentRef
    case _ => null
  }

  val setLoop: GroupBase = group("AK2")
  val segLoop: GroupBase = group("AK3", "IK3")
  val ak1: ReferenceComponent = ref(null, "AK1")
  val ak2: ReferenceComponent = ref(setLoop, "AK2")
  val ak3: ReferenceComponent = ref(segLoop, "AK3", "IK3")
  val ak4: ReferenceComponent = ref(segLoop, "AK4", "IK4")
  val ctx: ReferenceComponent = ref(segLoop, "CTX")
  val ak5: ReferenceComponent = ref(setLoop, "AK5", "IK5")
  val ak9: ReferenceComponent = ref(null, "AK9")
  val is999: Boolean = ak5.segment.tag == "IK5"

  /** Adds a value under the component: itself when it occurs once, else to its list. */
  def add(map: ValueMap, comp: StructureComponent, value: ValueMap): Unit =
    if (comp.count == 1) map.put(comp.key, value) else addToList(comp.key, value, map)

  /** The maps under the component (none, one or a list). */
  def maps(map: ValueMap, comp: StructureComponent): List[ValueMap] = map.get(comp.key) match {
    case null => Nil
    case l: util.List[_] => l.toArray.toList.map(_.asInstanceOf[ValueMap])
    case m: util.Map[_, _] => List(m.asInstanceOf[ValueMap])
  }

  private val inline = structure.version.ediForm.inlineComposites

  /** The map of a composite's values: the segment's own when the form inlines composites. */
  private def composite(c: BaseCompositeComponent, map: ValueMap): ValueMap =
    if (inline) map else getOrSet(c.key, () => new util.HashMap[String, Object], map)

  /** A segment map from values by position (null skips); a composite takes a list of its values. */
  def segmentMap(ref: ReferenceComponent, values: Any*): ValueMap = {
    val map = new util.HashMap[String, Object]
    ref.segment.components.zip(values).foreach {
      case (_, null) =>
      case (c: BaseCompositeComponent, vs: List[_]) => c.composite.components.zip(vs).foreach {
        case (_, null) =>
        case (s, v) => composite(c, map).put(s.key, v.asInstanceOf[Object])
      }
      case (c, v) => map.put(c.key, v.asInstanceOf[Object])
    }
    map
  }

  /** Value at a position (1-based) of a segment map, and inside a composite at a component position. */
  def value(ref: ReferenceComponent, map: ValueMap, pos: Int, sub: Int = 0): Object =
    if (map == null) null
    else ref.segment.components.lift(pos - 1) match {
      case Some(c: BaseCompositeComponent) if sub > 0 =>
        c.composite.components.lift(sub - 1).map(s => if (inline) map.get(s.key) else getAsMap(c.key, map) match {
          case null => null
          case m => m.get(s.key)
        }).orNull
      case Some(c) => map.get(c.key)
      case None => null
    }

  /** The acknowledgment code of a set response loop map. */
  def setCode(response: ValueMap): String = String.valueOf(value(ak5, maps(response, ak5).headOption.orNull, 1))
}

object X12AckSchema {
  /** The 997 (or 999) structure of the schema when it has one, else the built-in one of the form. */
  def acknowledgmentDef(schema: Option[EdiSchema], use999: Boolean, version: EdiSchemaVersion): Structure = {
    val ident = if (use999) "999" else "997"
    schema.flatMap(_.structures.get(ident)).getOrElse(version.ediForm match {
      case HIPAAForm => if (use999) X12Acknowledgment.trans999hipaa else X12Acknowledgment.trans997hipaa
      case _ => if (use999) X12Acknowledgment.trans999x12 else X12Acknowledgment.trans997x12
    })
  }
}

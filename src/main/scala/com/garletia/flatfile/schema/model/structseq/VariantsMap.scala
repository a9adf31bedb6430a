package com.garletia.flatfile.schema.model.structseq

import com.garletia.flatfile.schema.model.{
  GroupComponent,
  ReferenceComponent,
  StructureComponent,
  VariantSegment
}

object VariantsMap {

  type VariantsMap = Map[String, List[VariantSegment]]

  val EmptyVariantsMap: VariantsMap = Map()

  /*
   * Returns false if the variant is already in the list, or if another variant in the list
   * has the same components.
   */
  @scala.annotation.tailrec
  private def checkUnique(vseg: VariantSegment, list: List[VariantSegment]): Boolean =
    if (list.contains(vseg)) false
    else {
      list match {
        case Nil => true
        case head :: tail =>
          if (head.components == vseg.components) false
          else checkUnique(vseg, tail)
      }
    }

  /** Add on to 'base' the tag variants of 'comp'. */
  def addTagVariants(comp: StructureComponent, base: VariantsMap): VariantsMap =
    comp match {
      case ref: ReferenceComponent =>
        ref.segment match {
          case seg: VariantSegment =>
            val tag  = seg.tag
            val list = base.getOrElse(tag, Nil)
            // Skipping a segment already listed, or one with the same components as a listed one,
            // keeps each tag's list unambiguous; new variants go on the front.
            if (checkUnique(seg, list)) {
              base + (tag -> (seg :: list))
            } else
              base
          case _ => base
        }
      case group: GroupComponent => union(group.variantsToEnter, base)
      case _                     => base
    }

  /** Build a VariantsMap from a single component. */
  def buildTagVariants(comp: StructureComponent): VariantsMap =
    addTagVariants(comp, EmptyVariantsMap)

  /** Add on to 'base' the tag variants of 'comps'. */
  def addTagVariants(comps: List[StructureComponent],
                     base: VariantsMap): VariantsMap = {
    var result = base
    comps.foreach { comp =>
      result = addTagVariants(comp, result)
    }
    result
  }

  /** Build a VariantsMap from multiple components. */
  def buildTagVariants(comps: List[StructureComponent]): VariantsMap =
    addTagVariants(comps, EmptyVariantsMap)

  /** Return a VariantsMap that is the union of two VariantsMaps. */
  def union(v1: VariantsMap, v2: VariantsMap): VariantsMap = {
    // Either map being empty returns the other unchanged, skipping the rebuild.
    if (v1.isEmpty) v2
    else if (v2.isEmpty) v1
    else {
      var result: VariantsMap = v2
      v1.foreach {
        case (tag, list1) =>
          if (v2.contains(tag)) {
            // Each v1 tag is visited once, so result still holds v2's list here.
            val list2  = result(tag)
            // Variants from v1 go in front of v2's list, skipping duplicates and ambiguous ones.
            val joined = list1.foldLeft(list2) { (a, vseg) => if (checkUnique(vseg, a)) vseg :: a else a }
            result = result + (tag -> joined) // replace
          } else {
            result = result + (tag -> list1)
          }
      }
      result
    }
  }
}

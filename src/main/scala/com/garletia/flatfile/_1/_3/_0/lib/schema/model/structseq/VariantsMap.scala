/*
 * Collects variant segments into a map from tag to the variants that share that tag. A variant is
 * refused if it is already listed or if its components match a listed one. A single component
 * either adds the variant it references or merges a group's own map through union. The list forms
 * fold components left to right, and the build forms start from an empty map.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model.structseq

import com.garletia.flatfile._1._3._0.lib.schema.model._

import scala.annotation.tailrec

object VariantsMap {
  type VariantsMap = Map[String, List[VariantSegment]]

  val EmptyVariantsMap: VariantsMap = Map()

  /*
   * Returns false if the variant is already in the list, or if another variant in the list
   * has the same components.
   */
  @tailrec
  private def checkUnique(vseg: VariantSegment, list: List[VariantSegment]): Boolean =
    if (list.contains(vseg)) false
    else {
      list match {
        case Nil => true
        case head :: tail =>
          // Two different variants with equal components under one tag could not be told apart, so
          // the newcomer is rejected.
          if (head.components == vseg.components) false
          else checkUnique(vseg, tail)
      }
    }

  def addTagVariants(comp: StructureComponent, base: VariantsMap): VariantsMap =
    comp match {
      case ref: ReferenceComponent =>
        ref.segment match {
          case vseg: VariantSegment =>
            val tag = vseg.tag
            val list = base.getOrElse(tag, Nil)
            if (!checkUnique(vseg, list)) base // duplicate or ambiguous variant
            else base + ((tag, vseg :: list))
          case _ => base
        }
      case group: GroupComponent => union(group.variantsToEnter, base)
      case _                     => base
    }

  def buildTagVariants(comp: StructureComponent): VariantsMap =
    addTagVariants(comp, EmptyVariantsMap)

  def addTagVariants(comps: List[StructureComponent], base: VariantsMap): VariantsMap =
    comps.foldLeft(base)((acc, comp) => addTagVariants(comp, acc))

  def buildTagVariants(comps: List[StructureComponent]): VariantsMap =
    addTagVariants(comps, EmptyVariantsMap)

  def union(v1: VariantsMap, v2: VariantsMap): VariantsMap =
    if (v1.isEmpty) v2
    else if (v2.isEmpty) v1
    else
      // v2 is the starting accumulator, so its lists keep all their variants. Variants from v1 are
      // prepended to a shared tag's list only when checkUnique accepts them.
      v1.foldLeft(v2) { case (acc, kv @ (tag, list)) =>
        if (acc contains tag) {
          val merged = list.foldLeft(acc(tag)) { case (a, vseg) => if (checkUnique(vseg, a)) vseg :: a else a }
          acc + ((tag, merged))
        } else {
          acc + kv
        }
      }

}

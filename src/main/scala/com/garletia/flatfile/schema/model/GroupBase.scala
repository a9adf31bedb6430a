package com.garletia.flatfile.schema.model

import scala.annotation.tailrec
import scala.collection.immutable.Set

import com.garletia.flatfile.schema.model.structseq.StructureSubsequence

abstract class GroupBase(
  ky: String,
  pos: SegmentPosition,
  use: Usage,
  cnt: Int,
  val seq: StructureSequence)
  extends StructureComponent(ky, pos, use, cnt) {
  /**
   * Resolved eagerly at construction, descending through a leading nested group; an empty sequence
   * or any other leading item throws.
   */
  val leadSegmentRef: ReferenceComponent = seq.items match {
    case (r: ReferenceComponent) :: _ =>
      r
    case (g: GroupBase) :: _ =>
      g.leadSegmentRef
    case _ =>
      throw new IllegalStateException("first item in sequence is not a segment reference")
  }

  /** Collects component tags of subsequences up to and including the first one with a required component. */
  @tailrec
  private def tagr(rem: List[StructureSubsequence], acc: Set[String]): Set[String] =
    rem match {
      case h :: t =>
        val accnext = acc ++ h.comps.map(_._1).toSet
        // Later subsequences are skipped once one has a required component; if none do, tags from
        // every subsequence are collected.
        if (h.hasRequired) accnext
        else tagr(t, accnext)
      case List() =>
        acc
    }

  val tagsToEnter = tagr(seq.subSequences, Set.empty)

  // Collects idents and variants of subsequences up to and including the first one with a required component
  val (identsToEnter, variantsToEnter) = {
    def tagr(rem: List[StructureSubsequence], ids: Set[String], vars: Map[String, List[VariantSegment]]): (Set[String], Map[String, List[VariantSegment]]) = rem match {
      case h :: t =>
        val idsnext = ids ++ h.comps.map(_._1).toSet
        // On duplicate tags, the later subsequence's variants replace the earlier ones.
        val varsnext = vars ++ h.matcher.tagVariants
        // If no subsequence has a required component, every subsequence is collected.
        if (h.hasRequired) (idsnext, varsnext) else tagr(t, idsnext, varsnext)
      case Nil => (ids, vars)
    }

    tagr(seq.subSequences, Set(), Map())
  }

  val keys = StructureComponent collectKeys seq
}

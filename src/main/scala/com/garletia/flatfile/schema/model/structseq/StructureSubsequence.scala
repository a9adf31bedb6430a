package com.garletia.flatfile.schema.model.structseq

import com.garletia.flatfile.schema.model.{SegmentPosition, StructureComponent}

/**
 * Part of a structure sequence read as a unit: the components it may hold by starting tag, whether
 * one is required, the variants of those tags, what ends it, and what ends each of its groups.
 */
case class StructureSubsequence(startPos: SegmentPosition, hasRequired: Boolean, comps: Map[String, StructureComponent],
  matcher: VariantMatcher, terms: Terminations, groupTerms: Map[StructureComponent, Terminations]) {
  override def toString: String = s"subsequence from $startPos${if (hasRequired) " (required)" else ""}:" +
    comps.keys.toSeq.sorted.foldLeft("")((acc, k) => acc + " " + k) + " ending on " + terms
}

package com.garletia.flatfile._1._3._0.lib.schema.model

import com.garletia.flatfile._1._3._0.lib.schema.model.structseq.StructureSubsequence

/**
 * Without pos, both the position and the default key come from seq.startPos.
 */
case class GroupComponent(override val ident: String, use: Usage, cnt: Int,
                          seq: StructureSequence, ky: Option[String] = None, pos: Option[SegmentPosition] = None,
                          areaRef: Option[String] = None)
   extends StructureComponent(ky.getOrElse(StructureComponent.componentGroupKey(ident, pos.getOrElse(seq.startPos))),
                              pos.getOrElse(seq.startPos),
                              use, cnt) {
  /**
   * Recurses through nested leading groups, so construction throws if the sequence is empty or
   * starts with anything but a reference or group.
   */
  val leadSegmentRef: ReferenceComponent = seq.items match {
    case (r: ReferenceComponent) :: t => r
    case (g: GroupComponent) :: t     => g.leadSegmentRef
    case _                            => throw new IllegalStateException(s"first item in sequence is not a segment reference")
  }

  // Collects idents and variants of subsequences up to and including the first one with a required component
  val (identsToEnter, variantsToEnter) = {
    def tagr(rem: List[StructureSubsequence], ids: Set[String], vars: Map[String, List[VariantSegment]]): (Set[String], Map[String, List[VariantSegment]]) = rem match {
      case h :: t =>
        val idsnext = ids ++ h.comps.map(_._1).toSet
        // On duplicate tags, the later subsequence's variants replace the earlier ones.
        val varsnext = vars ++ h.matcher.tagVariants()
        // If no subsequence has a required component, every subsequence is collected.
        if (h.hasRequired) (idsnext, varsnext) else tagr(t, idsnext, varsnext)
      case Nil => (ids, vars)
    }

    tagr(seq.subSequences, Set(), Map())
  }

  val keys = StructureComponent.collectKeys(seq)
  StructureComponent.debugLog(s"Defined group ${ident} with sequence ${seq}\n and idents to enter [${identsToEnter.foldLeft(""){ (t, i) => t + " " + i}} ]" )
}

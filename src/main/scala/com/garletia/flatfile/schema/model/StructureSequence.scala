package com.garletia.flatfile.schema.model

import com.garletia.flatfile.schema.model.structseq.StructureSubsequence

// an ordered list of structure components, with its split into subsequences
case class StructureSequence(items: List[StructureComponent], subSequences: List[StructureSubsequence]) {
  /**
   * items must be non-empty: head and last throw on an empty list.
   */
  val startPos: SegmentPosition = items.head.position
  val requiredComps: List[StructureComponent] = items.filter( { comp => comp.usage==Usage.MandatoryUsage })
  /** The tags that start the components of the subsequences. */
  lazy val compTags: Set[String] = subSequences.flatMap(_.comps.keys).toSet
  /**
   * A group ends where its nested sequence ends, found recursively. Any other last item fails
   * construction with IllegalStateException.
   */
  val endPosition: SegmentPosition = items.last match {
    case sr: ReferenceComponent=> sr.position
    case lw: LoopWrapperComponent => lw.endPosition
    case g: GroupComponent => g.seq.endPosition
    case _ => throw new IllegalStateException(s"last item in sequence is not a segment reference or group")
  }
  override def toString = s"structure:${subSequences.foldLeft[String]("")( { (txt,ss)=>txt+"\n "+ss})}"
}

/*
 * Models a loop group wrapped between an open and a close segment, deriving start and end codes by
 * appending the group id to each segment's tag.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.schema.model.structseq.{Terminations, VariantMatcher}

//
// Component enclosing a wrapped loop group between an open and a close segment.
//

case class LoopWrapperComponent(open: Segment,
                                close: Segment,
                                start: SegmentPosition,
                                endPosition: SegmentPosition,
                                use: Usage,
                                groupId: String,
                                wrapped: GroupComponent)
  extends StructureComponent(wrapped.key, start, use = use) {
  val startCode = open.tag + groupId
  val endCode = close.tag + groupId
  /**
   * Terms hold the end code and the wrapped group's lead segment tag; with close tag LE and
   * groupId 2, endCode is LE2.
   */
  val groupTerms = new Terminations(1, Set(endCode, wrapped.leadSegmentRef.segment.tag), VariantMatcher.EmptyVariantMatcher)
  override val ident = groupId
}

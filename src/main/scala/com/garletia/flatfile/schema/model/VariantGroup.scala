/*
 * A group chosen by an element value, keyed by "baseid[elemval]" and position.
 */
package com.garletia.flatfile.schema.model

case class VariantGroup(baseid: String, elemval: String, pos: SegmentPosition, use: Usage, cnt: Int, ssq: StructureSequence)
  extends GroupBase(StructureComponent.componentGroupKey(baseid + "[" + elemval + "]", pos), pos, use, cnt, ssq) {
  /**
   * Ident uses a colon instead: baseid "A", elemval "x" gives "A:x".
   */
  override val ident = baseid + ":" + elemval
}

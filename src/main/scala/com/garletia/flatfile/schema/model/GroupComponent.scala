/*
 * Defines a group component that passes its key, position, usage, count and sequence to GroupBase,
 * and logs the new group when it is constructed; an explicit ky takes precedence over the key
 * derived from ident and the position.
 */
package com.garletia.flatfile.schema.model

/**
 * Without pos, both the position and the default key come from seq.startPos.
 */
case class GroupComponent(override val ident: String, use: Usage, cnt: Int,
                          override val seq: StructureSequence, ky: Option[String] = None, pos: Option[SegmentPosition] = None,
                          areaRef: Option[String] = None)
   extends GroupBase(ky.getOrElse(StructureComponent.componentGroupKey(ident, pos.getOrElse(seq.startPos))),
                              pos.getOrElse(seq.startPos),
                              use, cnt, seq) {
  // Runs once per construction; the fold puts a space before each ident, so identsToEnter of A and
  // B prints as "[ A B ]".
  StructureComponent.debugLog(s"Defined group ${ident} with sequence ${seq}\n and idents to enter [${identsToEnter.foldLeft(""){ (t, i) => t + " " + i}} ]" )
}

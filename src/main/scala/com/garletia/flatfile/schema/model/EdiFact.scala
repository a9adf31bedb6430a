/*
 * Configures the EDIFACT dialect of the delimited EDI model with a fixed set of envelope segment
 * tags and the loop wrapper tags. It builds child keys from the parent id and position,
 * upper-cases version keys and hands data type formats to EdifactConstants.buildType.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.lexical.{TypeFormat => TF}
import com.garletia.flatfile.lexical.edifact.EdifactConstants

case object EdiFact extends DelimitedEdiBase("EDIFACT", MultiTableStructure) with BasicFormatHandling {
  private val envelopeSegs = Set("UNB", "UNZ", "UNG", "UNE", "UNH", "UNT", "UNS")
  override def isEnvelopeSegment(ident: String): Boolean = envelopeSegs.contains(ident)

  override val loopWrapperStart: String = "UGH"
  override val loopWrapperEnd: String = "UGT"

  override def keyName(parentId: String, id: String, name: String, position: Int): String = {
    // positions that are multiples of ten are scaled down by ten
    val seq = if (position % 10 == 0) position / 10 else position
    // The padding test uses the raw position, not the scaled one: 20 gives "02", 5 gives "05", 150
    // gives "15", 105 gives "105".
    if (position < 100) s"${parentId}0${seq}"
    else s"${parentId}${seq}"
  }

  override def versionKey(version: String): String = version.toUpperCase

  override def formatBuilder: (String, Int, Int) => TF = EdifactConstants.buildType

}

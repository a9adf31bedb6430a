/*
 * Configures the X12 dialect with the same envelope tags and loop wrappers as HIPAA but a
 * multi-table structure and plain default keys.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.lexical.x12.X12Constants
import com.garletia.flatfile.lexical.{TypeFormat => TF}

case object X12 extends DelimitedEdiBase("X12",  MultiTableStructure) with BasicFormatHandling {

  private val envelopeSegs = Set("ISA", "IEA", "GS", "GE", "ST", "SE")
  override def isEnvelopeSegment(ident: String): Boolean = envelopeSegs.contains(ident)

  override val loopWrapperStart: String = "LS"
  override val loopWrapperEnd: String = "LE"

  override def keyName(parentId: String, id: String, name: String, position: Int): String =
    EdiForm.defaultKey(parentId, position)

  /**
   * The version is kept as given behind a "v" prefix, so "004010" becomes "v004010".
   */
  override def versionKey(version: String): String = "v" + version

  override def formatBuilder: (String, Int, Int) => TF = X12Constants.buildType
}

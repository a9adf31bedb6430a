/*
 * Configures the HL7 dialect as a single-table structure with no envelope segments and empty loop
 * wrapper tags. Subsequences are built with AllOptionalSubsequenceBuilder, and type formats come
 * from HL7Formats.buildType.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.lexical.{TypeFormat => TF}
import com.garletia.flatfile.schema.hl7.HL7Formats
import com.garletia.flatfile.schema.model.structseq.AllOptionalSubsequenceBuilder

case object HL7 extends DelimitedEdiBase("HL7",  SingleTableStructure) with BasicFormatHandling {

  override def isEnvelopeSegment(ident: String): Boolean = false

  override val loopWrapperStart: String = ""
  override val loopWrapperEnd: String = ""

  /**
   * A hyphen is appended to the parent id before the default key is built from it.
   */
  override def keyName(parentId: String, id: String, name: String, position: Int): String =
    EdiForm.defaultKey(parentId + "-", position)

  override def subsequenceBuilder(items: List[StructureComponent]): AllOptionalSubsequenceBuilder =
    new AllOptionalSubsequenceBuilder(items)

  /**
   * Strips every dot and adds a "v" prefix, so "2.5.1" becomes "v251".
   */
  override def versionKey(version: String): String = "v" + version.filterNot(_ == '.')

  override def formatBuilder: (String, Int, Int) => TF = HL7Formats.buildType
}

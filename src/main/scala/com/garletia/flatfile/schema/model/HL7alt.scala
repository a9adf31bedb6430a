/*
 * Mirrors HL7 in every setting except its name and usePositions, which is turned off. It has no
 * envelope segments, empty loop wrappers and hyphen-joined default keys. Subsequences use
 * AllOptionalSubsequenceBuilder, and versions lose their dots behind a "v" prefix.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.lexical.{TypeFormat => TF}
import com.garletia.flatfile.schema.hl7.HL7Formats
import com.garletia.flatfile.schema.model.structseq.AllOptionalSubsequenceBuilder

case object HL7alt extends DelimitedEdiBase("HL7alt",  SingleTableStructure) with BasicFormatHandling {

  /**
   * This and the name passed to the base class are what set this object apart from HL7.
   */
  override val usePositions: Boolean = false
  override def isEnvelopeSegment(ident: String): Boolean = false

  override val loopWrapperStart: String = ""
  override val loopWrapperEnd: String = ""

  override def keyName(parentId: String, id: String, name: String, position: Int): String =
    EdiForm.defaultKey(parentId + "-", position)
  override def subsequenceBuilder(items: List[StructureComponent]): AllOptionalSubsequenceBuilder =
    new AllOptionalSubsequenceBuilder(items)

  override def versionKey(version: String): String = "v" + version.filterNot(_ == '.')

  override def formatBuilder: (String, Int, Int) => TF = HL7Formats.buildType

}

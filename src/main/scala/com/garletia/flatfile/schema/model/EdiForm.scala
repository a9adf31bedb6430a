/*
 * Describes an EDI message form: each form holds its text name, layout and fixed flag, and
 * supplies hooks for envelope detection, key naming, version keys and reading or writing type
 * formats. The companion turns a text name back into the matching form object and builds default
 * keys by appending a zero-padded position to a parent id. Sequences are split through the form's
 * subsequence builder, which a form may override.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.schema.{DataMap, hl7}
import com.garletia.flatfile.schema.model.structseq.{StandardSubsequenceBuilder, SubsequenceBuilder}

/**
  * EDI message forms.
  */

object EdiForm extends EdiFormConverter {
  type PairWriter = (String, Any) => Unit

  def defaultKey(parentId: String, position: Int): String = {
    // Only positions below 10 are padded, so parent "ST" with position 3 gives "ST03" and position
    // 12 gives "ST12".
    parentId + (if (position < 10) "0" + position else position.toString)
  }

  def convertEdiForm(value: String): EdiForm = value match {
    case EdiFact.text => EdiFact
    case X12.text => X12
    case HIPAA.text => HIPAA
    case hl7.HL7.text => hl7.HL7
    case HL7alt.text => HL7alt
    case FlatFile.text => FlatFile
    case FixedWidth.text => FixedWidth
    case Copybook.text => Copybook
    case Tradacoms.text => Tradacoms
    // The match compares exact strings, so any other spelling or letter case of a known name ends
    // here.
    case _ => throw new IllegalArgumentException("Unknown EDI form " + value)
  }

}

abstract class EdiForm(val text: String, val layout: SchemaLayout, val fixed: Boolean) {
  def isEnvelopeSegment(ident: String): Boolean
  def loopWrapperStart: String
  def loopWrapperEnd: String
  def keyName(parentId: String, id: String, name: String, position: Int): String
  def versionKey(version: String): String
  def usePositions: Boolean
  def inlineComposites(): Boolean
  def multiPartTags: Boolean
  def compactYaml: Boolean
  /**
   * Overriding this changes how sequence below splits items for this form.
   */
  def subsequenceBuilder(items: List[StructureComponent]): SubsequenceBuilder = new StandardSubsequenceBuilder(items)
  /** A sequence of the items, split into subsequences by the form's builder (group = ident of the enclosing group). */
  def sequence(items: List[StructureComponent], group: Option[String]): StructureSequence =
    StructureSequence(items, subsequenceBuilder(items).buildSubSequences(false, group))
  def readFormat(code: String, map: DataMap): TypeFormat
  def writeFormat(format: TypeFormat, writer: EdiForm.PairWriter): Unit
}

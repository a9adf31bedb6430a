package com.garletia.flatfile._1._3._0.lib.schema.model

import com.garletia.flatfile._1._3._0.lib.lexical.TypeFormat
import com.garletia.flatfile._1._3._0.lib.schema.DataMap
import com.garletia.flatfile._1._3._0.lib.schema.model.structseq.{StandardSubsequenceBuilder, SubsequenceBuilder}

/**
  * EDI message forms.
  */

object EdiForm {

  /**
   * Positions below 10 get one leading zero so keys are at least two digits, e.g. parent "ISA"
   * with position 5 gives "ISA05" and position 12 gives "ISA12".
   */
  def defaultKey(parentId: String, position: Int): String = {
    parentId + (if (position < 10) "0" + position else position.toString)
  }

  /**
   * Matches each form's text exactly and case-sensitively; any other value throws
   * IllegalArgumentException.
   */
  def convertEdiForm(value: String): EdiForm = value match {
    case EdiFact.text => EdiFact
    case X12.text => X12
    case HIPAA.text => HIPAA
    case HL7.text => HL7
    case HL7alt.text => HL7alt
    case FlatFile.text => FlatFile
    case FixedWidth.text => FixedWidth
    case Copybook.text => Copybook
    case Tradacoms.text => Tradacoms
    case _ => throw new IllegalArgumentException("Unknown EDI form " + value)
  }

}

abstract class EdiForm(val text: String, val layout: SchemaLayout, val fixed: Boolean) {
  def isEnvelopeSegment(s: String): Boolean
  def loopWrapperStart: String
  def loopWrapperEnd: String
  def keyName(parent: String, name: String, key: String, position: Int): String
  def versionKey(version: String): String
  def usePositions: Boolean
  def inlineComposites: Boolean
  def multiPartTags: Boolean
  def compactYaml: Boolean
  def subsequenceBuilder(items: List[StructureComponent]): SubsequenceBuilder = new StandardSubsequenceBuilder(items)
  def readFormat(name: String, map: DataMap): TypeFormat
  def writeFormat(format: TypeFormat, f: (String, Any) => Unit): Unit
}

/*
 * Maps the schema form name to the HL7 form and defines that form. The form has no envelope
 * segments, no loop wrappers and no inline composites, uses position-based keys, and builds its
 * type formats through HL7Formats.
 */
package com.garletia.flatfile.schema.hl7

import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.model.structseq.NonChoiceWithSingletonSubsequenceBuilder

object HL7FormConverter extends EdiFormConverter {
  override def convertEdiForm(value:String) : EdiForm = value match {
    case HL7.text => HL7
    case _ => throw new IllegalArgumentException(s"Expected ${HL7.text} schema form, found $value")
  }

}

case object HL7 extends DelimitedEdiBase("HL7",  SingleTableStructure) with BasicFormatHandling {

  override def isEnvelopeSegment(ident: String): Boolean = false
  override val loopWrapperStart: String = ""
  override val loopWrapperEnd: String = ""
  override val inlineComposites: Boolean = false

  /**
    *  Returns the key for a position within a parent container.
    */
  override def keyName(parentId:String, id: String, name: String, position: Int): String = {
    // The key is the parent id and a hyphen, followed by the position as formatted by
    // EdiForm.defaultKey. The id and name are ignored.
    EdiForm.defaultKey(parentId + "-", position)
  }

  override def subsequenceBuilder(items: List[StructureComponent]) = {
    new NonChoiceWithSingletonSubsequenceBuilder(items)
  }

  /**
   * Drops every dot and adds a leading v, so version 2.5.1 gives v251.
   */
  override def versionKey(version:String) = "v" + version.filterNot( _ == '.')

  override def formatBuilder = HL7Formats.buildType _
}

/*
 * Configures the TRADACOMS dialect as a single-table structure with four envelope segment tags and
 * no loop wrappers. It uses compact YAML, leaves version keys unchanged, and builds default keys
 * directly from the parent id.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.schema.tradacoms.TradacomsSchemaDefs

import com.garletia.flatfile.lexical.{TypeFormat => TF}

case object Tradacoms extends DelimitedEdiBase("TRADACOMS",  SingleTableStructure) with BasicFormatHandling {

  private val envelopeSegs = Set("STX", "MHD", "MTR", "END")
  override def isEnvelopeSegment(ident: String): Boolean = envelopeSegs.contains(ident)

  override val loopWrapperStart: String = ""
  override val loopWrapperEnd: String = ""

  override val compactYaml = true
  override def versionKey(version: String): String = version

  override def keyName(parentId: String, id: String, name: String, position: Int): String =
    // Unlike the HL7 objects, no separator is added between the parent id and the position.
    EdiForm.defaultKey(parentId, position)

  override def formatBuilder: (String, Int, Int) => TF = TradacomsSchemaDefs.buildType
}

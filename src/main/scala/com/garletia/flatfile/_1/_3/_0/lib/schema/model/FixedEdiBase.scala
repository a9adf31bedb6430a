/*
 * Serves as a base for fixed-width schema forms, setting wrapper, position, composite and YAML
 * flags to constants. It keys every value by its id or name.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model

import com.garletia.flatfile._1._3._0.lib.schema.model.structseq.AllOptionalSubsequenceBuilder

abstract class FixedEdiBase(text : String, layout: SchemaLayout) extends EdiForm(text, layout, true) {

  val loopWrapperStart = ""
  val loopWrapperEnd = ""
  val usePositions = false
  val inlineComposites = false
  val multiPartTags = true
  val compactYaml = false
  def isEnvelopeSegment(ident : String) = false

  override def versionKey(version: String): String = version

  /**
   * Prefers the id, then the name: id "" with name "Qty" gives "Qty", and an empty id and name
   * both throw.
   */
  override def keyName(parentId: String, id: String, name : String, position: Int) : String = {
    if (id.nonEmpty) id else if (name.nonEmpty) name else
      throw new IllegalArgumentException("Fixed width schemas need id or name definition for every value")
  }

  /**
   * Builds every structure subsequence with the all-optional builder.
   */
  override def subsequenceBuilder(items: List[StructureComponent]): AllOptionalSubsequenceBuilder = {
    new AllOptionalSubsequenceBuilder(items)
  }
}

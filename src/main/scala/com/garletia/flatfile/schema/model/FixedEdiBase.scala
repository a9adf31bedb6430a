/*
 * Defines the fixed-width EdiForm family: a sealed base that passes true to EdiForm, treats no
 * segment as an envelope, uses empty loop wrappers and requires an id or name for each value.
 * Three singletons extend it and differ in layout and in which format factories loadFormat
 * consults. FlatFile tries the fixed-width factories, then the copybook factories. Copybook and
 * FixedWidth each consult only their own table. An unknown code throws IllegalArgumentException.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.schema.fftypes.{CopybookFormats, FixedWidthFormats}
import com.garletia.flatfile.schema.model
import com.garletia.flatfile.schema.model.structseq.AllOptionalSubsequenceBuilder

/**
 * Sealed, so FlatFile, Copybook and FixedWidth in this file are its only subclasses.
 */
sealed abstract class FixedEdiBase(text: String, layout: SchemaLayout) extends EdiForm(text, layout, true) {
  /**
   * No segment identifier is ever treated as an envelope segment here.
   */
  override def isEnvelopeSegment(ident: String) = false

  override val loopWrapperStart = ""
  override val loopWrapperEnd   = ""

  /**
   * The version string is used unchanged as the key.
   */
  override def versionKey(version: String) = version

  /**
   * The key is the id if it is non-empty, otherwise the name. parentId and position are ignored,
   * and if both id and name are empty this throws.
   */
  override def keyName(parentId: String, id: String, name: String, position: Int): String =
    if (id.nonEmpty) id
    else if (name.nonEmpty) name
    else throw new IllegalArgumentException("Fixed width schemas need id or name definition for every value")

  override val usePositions     = false
  override val inlineComposites = false
  override val multiPartTags    = true
  override val compactYaml      = false

  override def subsequenceBuilder(items: List[StructureComponent]): AllOptionalSubsequenceBuilder =
    new AllOptionalSubsequenceBuilder(items)
}

case object FlatFile extends FixedEdiBase("FLATFILE", SingleTableStructure) with model.FixedFormatHandling {
  // fixed width formats first, then copybook formats
  override def loadFormat(code: String, length: Int, map: java.util.Map[String, Object]): TypeFormat =
    // A code present in both tables resolves to the fixed-width factory.
    FixedWidthFormats.fixedFactories.get(code) match {
      case Some(f) => f.readFormat(length, map)
      case None =>
        CopybookFormats.copybookFactories.get(code) match {
          case Some(f) => f.readFormat(length, map)
          case None    => throw new IllegalArgumentException("Unknown format '" + code + "'")
        }
    }
}

case object Copybook extends FixedEdiBase("COPYBOOK", SegmentsOnly) with model.FixedFormatHandling {
  override def loadFormat(code: String, length: Int, map: java.util.Map[String, Object]): TypeFormat =
    CopybookFormats.copybookFactories.get(code) match {
      case Some(f) => f.readFormat(length, map)
      case None    => throw new IllegalArgumentException("Unknown format '" + code + "'")
    }
}

case object FixedWidth extends FixedEdiBase("FIXEDWIDTH", SegmentsOnly) with model.FixedFormatHandling {
  override def loadFormat(code: String, length: Int, map: java.util.Map[String, Object]): TypeFormat = {
    FixedWidthFormats.fixedFactories.get(code) match {
      case Some(f) => f.readFormat(length, map)
      case _ => throw new IllegalArgumentException(s"Unknown format '$code'")
    }
  }
}

/*
 * Defines the FLATFILE schema model, which turns a format code, length and option map into a
 * TypeFormat using registered format factories.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model

import com.garletia.flatfile._1._3._0.lib.lexical.TypeFormat
import com.garletia.flatfile._1._3._0.lib.schema.fftypes.{CopybookFormats, FixedWidthFormats}

case object FlatFile extends FixedEdiBase("FLATFILE", SingleTableStructure) with FixedFormatHandling {

  override def loadFormat(code: String, length: Int, map: java.util.Map[String, Object]): TypeFormat =
    // Fixed-width factories win when a code is in both maps; copybook factories are checked only
    // when the fixed-width lookup misses.
    FixedWidthFormats.fixedFactories.get(code) match {
      case Some(f) => f.readFormat(length, map)
      case None =>
        CopybookFormats.copybookFactories.get(code) match {
          case Some(f) => f.readFormat(length, map)
          case None    => throw new IllegalArgumentException(s"Unknown format '$code'")
        }
    }
}

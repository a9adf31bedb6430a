/*
 * Fixed-width variant of FixedEdiBase, built with the "FIXEDWIDTH" code and SegmentsOnly, that
 * resolves format codes through registered FixedWidthFormats factories.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model

import java.util.{Map => JMap}

import com.garletia.flatfile._1._3._0.lib.lexical.TypeFormat
import com.garletia.flatfile._1._3._0.lib.schema.fftypes.FixedWidthFormats

case object FixedWidth extends FixedEdiBase("FIXEDWIDTH", SegmentsOnly) with FixedFormatHandling {
  override def loadFormat(code: String, length: Int, map: JMap[String, Object]): TypeFormat = {
    // An unregistered code throws IllegalArgumentException instead of falling back to a default
    // format.
    FixedWidthFormats.fixedFactories.get(code) match {
      case Some(f) => f.readFormat(length, map)
      case _ => throw new IllegalArgumentException(s"Unknown format '$code'")
    }
  }
}

/*
 * Maps an HL7 data type code, ignoring case, to a lexical format carrying the given length bounds;
 * unknown codes raise IllegalArgumentException.
 */
package com.garletia.flatfile._1._3._0.lib.schema.hl7

import com.garletia.flatfile._1._3._0.lib.lexical.TypeFormat
import com.garletia.flatfile._1._3._0.lib.lexical.formats.XmlDateFormat.Variation
import com.garletia.flatfile._1._3._0.lib.lexical.formats.{ExplicitDecimalFormat, GeneralStringFormat, IntegerFormat, XmlDateFormat}
import com.garletia.flatfile._1._3._0.lib.lexical.TypeFormatConstants._
import com.garletia.flatfile._1._3._0.lib.schema.generic.VariesFormat

object HL7Formats {
  def buildType(typ: String, minLength: Int, maxLength: Int): TypeFormat = {
    // Matching uses the upper-cased code, but each format keeps typ as passed, so "nm" builds an
    // ExplicitDecimalFormat named "nm".
    typ.toUpperCase match {
      case "ST" => new GeneralStringFormat(typ, minLength, maxLength, FillMode.LEFT)
      case "NM" => new ExplicitDecimalFormat(typ, minLength, maxLength, NumberSign.OPTIONAL, true, FillMode.ZEROES, true, false, false, false)
      case "SI" => new IntegerFormat(typ, minLength, maxLength, NumberSign.UNSIGNED, false, FillMode.ZEROES)
      case "DT" => new XmlDateFormat(typ, minLength, maxLength, Variation.DATE)
      case "DTM" => new XmlDateFormat(typ, minLength, maxLength, Variation.DATETIME)
      case "TM" => new XmlDateFormat(typ, minLength, maxLength, Variation.TIME)
      // VARIES and VAR are the only codes whose format is built without the type name.
      case "VARIES" | "VAR" => new VariesFormat(minLength, maxLength)
      // These codes build the same string format as ST, with left fill.
      case "FT" | "GTS" | "ID" | "IS" | "SNM" | "TN" | "TX" => new GeneralStringFormat(typ, minLength, maxLength, FillMode.LEFT)
      case _ => throw new IllegalArgumentException(s"Unknown HL7 type code $typ")
    }
  }
}

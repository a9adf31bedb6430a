/*
 * Turns an HL7 data type code from a schema into a lexical TypeFormat with the given length
 * bounds. The code is matched case-insensitively. The HL7 form uses buildType as its format
 * builder.
 */
package com.garletia.flatfile.schema.hl7

import com.garletia.flatfile.lexical.TypeFormatConstants.{FillMode, NumberSign}
import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.lexical.formats._
import com.garletia.flatfile.schema.hl7generic.VariesFormat

object HL7Formats {
  def buildType(typ: String, minLength: Int, maxLength: Int) : TypeFormat = {
    typ.toUpperCase() match {

      case "ST" => new GeneralStringFormat(typ, minLength, maxLength, FillMode.LEFT)
      // NM is a decimal with an optional sign and zero fill.
      case "NM" => new ExplicitDecimalFormat(typ, minLength, maxLength,
        com.garletia.flatfile.lexical.TypeFormatConstants.NumberSign.OPTIONAL,
        true, FillMode.ZEROES,
        true, false, false,
        false)
      // SI is an unsigned integer filled with zeroes.
      case "SI" => new IntegerFormat(typ, minLength, maxLength,
        NumberSign.UNSIGNED, false, FillMode.ZEROES)
      // DT, DTM and TM all use XmlDateFormat and differ only in variation: date, date-time or
      // time.
      case "DT" => new XmlDateFormat(typ, minLength, maxLength,
                                     XmlDateFormat.Variation.DATE)
      case "DTM" => new XmlDateFormat(typ, minLength, maxLength,
        XmlDateFormat.Variation.DATETIME)
      case "TM" => new XmlDateFormat(typ, minLength, maxLength,
        XmlDateFormat.Variation.TIME)
      // Both spellings map to VariesFormat, which is not given the type code.
      case "VARIES" | "VAR" => new VariesFormat(minLength, maxLength)
      // remaining simple types are handled as plain strings
      case "FT" | "GTS" | "ID" | "IS" | "SNM" | "TN" | "TX"  => new GeneralStringFormat(typ, minLength, maxLength, FillMode.LEFT)
      // Unknown codes fail, and the message shows the code as passed, not upper-cased.
      case _ => throw new IllegalArgumentException(s"Unknown HL7 type code $typ")
    }
  }

}

/*
 * Produces the current date or time as an Integer, formatting a local clock reading with yyyyMMdd
 * for syntax version 4, yyMMdd for any other version, or HHmm for the time.
 */
package com.garletia.flatfile.schema.edifacttools

import java.time.format.DateTimeFormatter
import java.time.{LocalDateTime, OffsetDateTime, ZoneOffset}

import com.garletia.flatfile.lexical.edifact.EdifactConstants.SyntaxVersion

object DateTimeUtil {
  private val datePattern8 = "yyyyMMdd"
  private val datePattern6 = "yyMMdd"
  private val timePattern = "HHmm"

  def nowDate(syntaxVersion: SyntaxVersion, offset: ZoneOffset): Integer = {
    val date = getDateWithOffset(offset)
    val pattern = DateTimeFormatter.ofPattern(getDatePattern(syntaxVersion))
    Integer.valueOf(date.format(pattern))
  }

  def nowTime(offset: ZoneOffset): Integer = {
    // Leading zeros are lost in the Integer: 09:05 formats as "0905" and becomes 905, so the fixed
    // width is not kept.
    Integer.valueOf(
      getDateWithOffset(offset).format(DateTimeFormatter.ofPattern(timePattern))
    )
  }

  private def getDateWithOffset(offset: ZoneOffset): LocalDateTime = {
    // A null offset falls back to the system default zone.
    if (offset != null) {
      OffsetDateTime.now(offset).toLocalDateTime
    } else {
      LocalDateTime.now
    }
  }

  private def getDatePattern(syntaxVersion: SyntaxVersion): String =
    if (syntaxVersion == SyntaxVersion.VERSION4) datePattern8 else datePattern6
}

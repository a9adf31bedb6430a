package com.garletia.flatfile.schema.fftypes

import java.util.Locale

import com.garletia.flatfile.lexical.{FlatFileLexer, TypeFormat}
import com.garletia.flatfile.lexical.TypeFormatConstants.{FillMode, NumberSign}
import com.garletia.flatfile.schema.SchemaJavaDefs

/**
 * A flat file format: it knows whether it is binary, writes its options for a schema, and loads its
 * value from the lexer.
 */
trait FlatFileFormat extends TypeFormat {
  type pairWriter = (String, Any) => Unit

  def isBinary: Boolean = false

  def writeOptions(writer: pairWriter): Unit

  def load(lexer: FlatFileLexer, quant: Int): Boolean = lexer.load(maxLength, quant)
}

/** Marker of formats with implied decimal places. */
trait ImplicitDecimal

/**
 * Builds a format of one type code from its width and the options read from a schema, and writes
 * those options back.
 */
trait FormatFactory extends SchemaJavaDefs {
  type pairWriter = (String, Any) => Unit

  def code: String

  def readFormat(width: Int, map: ValueMap): TypeFormat

  val signKey = "sign"
  val fillKey = "fill"
  val implicitKey = "implicit"
  val patternKey = "pattern"
  val localeKey = "locale"

  private def text(key: String, map: ValueMap): Option[String] =
    if (map == null || map.get(key) == null) None else Some(map.get(key).toString.trim.toUpperCase.replace(' ', '_').replace('-', '_'))

  /** Sign placement, unsigned when not given. */
  def getSign(map: ValueMap): NumberSign = text(signKey, map).map(NumberSign.valueOf).getOrElse(NumberSign.UNSIGNED)

  /** Fill of a text value, left-justified when not given. */
  def getFill(map: ValueMap): FillMode = text(fillKey, map).map(FillMode.valueOf).getOrElse(FillMode.LEFT)

  /** Fill of a number, zeroes when not given. */
  def getNumberFill(map: ValueMap): FillMode = text(fillKey, map).map(FillMode.valueOf).getOrElse(FillMode.ZEROES)

  def getPattern(map: ValueMap): String = getRequiredString(patternKey, map)

  /** Locale by language tag (as written) or country code; the root locale when not given. */
  def getLocale(map: ValueMap): Locale =
    if (map == null || map.get(localeKey) == null) Locale.ROOT
    else {
      val name = map.get(localeKey).toString
      Locale.getAvailableLocales.find(l => l.getCountry == name && l.getVariant.isEmpty)
        .getOrElse(Locale.forLanguageTag(name))
    }

  def writeSign(sign: NumberSign, writer: pairWriter): Unit =
    if (sign != NumberSign.UNSIGNED) writer(signKey, sign.name)

  def writeFill(fill: FillMode, writer: pairWriter): Unit = if (fill != FillMode.LEFT) writer(fillKey, fill.name)

  def writeNumberFill(fill: FillMode, writer: pairWriter): Unit = if (fill != FillMode.ZEROES) writer(fillKey, fill.name)

  def writePattern(pattern: String, writer: pairWriter): Unit = writer(patternKey, pattern)

  def writeLocale(locale: Locale, writer: pairWriter): Unit = writer(localeKey, locale.toLanguageTag)

  def writeImplicit(impl: Int, writer: pairWriter): Unit = writer(implicitKey, impl)
}

/*
 * Describes flat-file integer fields in two forms and builds them from schema options. The
 * fixed-width form hands sign, fill and size handling to NumberFormatBase. The pattern form
 * formats and parses through a java DecimalFormat built from a pattern and a locale. readFormat
 * picks the form by whether the option map holds a pattern key. When writing, both forms narrow
 * Weave numbers to Int, then Long, then BigInteger.
 */
package com.garletia.flatfile.schema.fftypes

import java.util
import java.util.Locale

import com.garletia.flatfile.lexical.TypeFormatConstants.{FillMode, GenericType, NumberSign}
import com.garletia.flatfile.lexical.{LexerBase, TypeFormat, WriterBase}
import com.garletia.flatfile.lexical.formats.{NumberFormatBase, StringFormatBase}
import org.mule.weave.v2.model.values.math.{Number => WeaveNumber}

import java.text.{DecimalFormat, DecimalFormatSymbols}

object IntegerFormat extends FormatFactory {

  case class IntegerFormatImpl(width: Int, sign: NumberSign, fill: FillMode) extends
    NumberFormatBase(IntegerFormat.code, width, width, sign, true, fill) with FlatFileFormat {

    def genericType: GenericType = GenericType.INTEGER

    override protected def lengthCountsSignAndMark(): Boolean = true

    override def parse(lexer: LexerBase): AnyRef = {
      convertSizedInteger(lexer, checkIntegerFormat(lexer))
    }

    override def write(value: Any, writer: WriterBase): Unit = {
      def writeValue(value: Any): Unit = {
        writeIntegerValue(value, writer)
      }

      writer.startToken()
      value match {
        case weaveNumber: WeaveNumber =>
          // The narrowest type that holds the value is used: 3000000000 fails canBeInt but passes
          // canBeLong, so it is written as a Long, and larger values go through BigInteger.
          if (weaveNumber.canBeInt) writeValue(weaveNumber.toInt)
          else if (weaveNumber.canBeLong) writeValue(weaveNumber.toLong)
          else writeValue(weaveNumber.toBigInt().bigInteger)
        case javaNumber: Number =>
          // Plain Java numbers reach writeIntegerValue unchanged.
          writeValue(value)
        case _ =>
          wrongType(value, writer)
          // After wrongType reports the value, a padded "0" is still written, so the token started
          // above receives content.
          writePadded("0", false, writer)
      }
    }

    override def writeOptions(writer: (String, Any) => Unit) = {
      writeSign(sign, writer)
      writeNumberFill(fill, writer)
    }
  }

  case class IntegerPatternImpl(width: Int, pattern: String, locale: Locale, fill: FillMode) extends
    StringFormatBase(IntegerFormat.code, width, width, fill) with FlatFileFormat {

    def genericType: GenericType = GenericType.INTEGER

    /**
     * A new DecimalFormat is built for every parse and format call, so no formatter state carries
     * over between calls.
     */
    private[this] def buildFormat() =
      new DecimalFormat(pattern, new DecimalFormatSymbols(locale))

    override def parseToken(lexer: LexerBase): Number = {
      val format = buildFormat()
      // With integer-only parsing, the parse stops at the decimal separator, so "12.7" yields 12
      // under an en-US locale.
      format.setParseIntegerOnly(true)
      format.parse(lexer.token())
    }

    override def buildToken(value: Any, writer: WriterBase): String = {
      value match {
        case weaveNumber: WeaveNumber =>
          if (weaveNumber.canBeInt) buildFormat().format(weaveNumber.toInt)
          else if (weaveNumber.canBeLong) buildFormat().format(weaveNumber.toLong)
          else buildFormat().format(weaveNumber.toBigInt().bigInteger)
        case javaNumber: Number =>
          buildFormat().format(javaNumber)
        case _ =>
          // Non-numeric values are reported and then become an empty token.
          wrongType(value, writer)
          ""
      }
    }

    override def writeOptions(writer: (String, Any) => Unit) = {
      writer(patternKey, pattern)
      // The locale is stored as a language tag, for example Locale.US gives "en-US".
      writer(localeKey, locale.toLanguageTag)
    }
  }

  def code: String = "Integer"

  def apply(width: Int, sign: NumberSign, fill: FillMode): TypeFormat =
    new IntegerFormatImpl(width, sign, fill)

  /**
   * Fill defaults to zeroes when none is given.
   */
  def apply(width: Int, sign: NumberSign): TypeFormat = apply(width, sign, FillMode.ZEROES)

  def apply(width: Int, pattern: String, locale: Locale, fill: FillMode): TypeFormat =
    new IntegerPatternImpl(width, pattern, locale, fill)

  def readFormat(width: Int, map: ValueMap): TypeFormat = {
    // A pattern key selects the DecimalFormat form; a null map, or one without that key, falls
    // through to the sign-and-fill form.
    if (map != null && map.containsKey(patternKey)) {
      val pattern = getPattern(map)
      val locale = getLocale(map)
      val fill = getFill(map)
      apply(width, pattern, locale, fill)
    } else {
      val sign = getSign(map)
      val fill = getNumberFill(map)
      apply(width, sign, fill)
    }
  }
}

/*
 * Reads and writes the "Decimal" flat-file field type in one of three fixed-width forms, chosen by
 * readFormat from the option map. If a pattern key is present, a java.text.DecimalFormat built
 * with the locale's symbols parses and formats the text. Otherwise, if an implicit key is present,
 * the digits are whole numbers with an implied count of decimal places. Otherwise the field is a
 * plain signed decimal with number fill. Each format writes its settings back through
 * writeOptions.
 */
package com.garletia.flatfile.schema.fftypes

import com.garletia.flatfile.lexical.{LexerBase, TypeFormat, WriterBase}
import com.garletia.flatfile.lexical.TypeFormatConstants.{FillMode, GenericType, NumberSign}
import com.garletia.flatfile.lexical.formats.{NumberFormatBase, StringFormatBase}
import org.mule.weave.v2.model.values.math.{Number => WeaveNumber}

import java.math
import java.text.DecimalFormatSymbols
import java.util.Locale

object DecimalFormat extends FormatFactory {

  def code = "Decimal"

  def apply(width: Int, sign: NumberSign, fill: FillMode): TypeFormat =
    DecimalFormatImpl(width, sign, fill)

  def apply(width: Int, sign: NumberSign, impl: Int, fill: FillMode): TypeFormat =
    DecimalImplicitImpl(width, impl, sign, fill)

  def apply(width: Int, pattern: String, locale: Locale, fill: FillMode): TypeFormat =
    DecimalPatternImpl(width, pattern, locale, fill)

  def readFormat(width: Int, map: ValueMap): TypeFormat = {

    // The pattern key is checked first, so a map that holds both a pattern and an implicit key
    // produces a pattern format.
    if (map != null && map.containsKey(patternKey)) {

      val pattern = getPattern(map)
      val locale  = getLocale(map)
      val fill    = getFill(map)

      apply(width, pattern, locale, fill)

    } else if (map != null && map.containsKey(implicitKey)) {

      val impl = getRequiredInt(implicitKey, map)
      val sign = getSign(map)
      val fill = getNumberFill(map)

      apply(width, sign, impl, fill)

    } else {

      val sign = getSign(map)
      val fill = getNumberFill(map)

      apply(width, sign, fill)
    }
  }
  /**
   * The minimum and maximum widths passed to the base are both the field width, so the field has a
   * fixed length.
   */
  case class DecimalFormatImpl(width: Int, sign: NumberSign, fill: FillMode)
      extends NumberFormatBase(code, width, width, sign, true, fill)
      with FlatFileFormat {

    def genericType = GenericType.REAL

    override protected def lengthCountsSignAndMark(): Boolean = true

    def parse(lexer: LexerBase): AnyRef = convertPlainDecimal(lexer)

    /**
     * Values that are neither Weave nor Java numbers are reported through wrongType and then
     * written as an empty token.
     */
    def write(value: Any, writer: WriterBase): Unit = {
      value match {
        case n: WeaveNumber =>
          writer.startToken()
          // Weave numbers are narrowed to the smallest fitting Java type, and BigDecimal is used
          // only for non-whole values.
          if (n.canBeInt) writeDecimalValue(n.toInt, writer)
          else if (n.canBeLong) writeDecimalValue(n.toLong, writer)
          else if (n.isWhole()) writeDecimalValue(n.toBigInt.bigInteger, writer)
          else writeDecimalValue(n.toBigDecimal.bigDecimal, writer)
        case n: java.lang.Number =>
          writer.startToken()
          writeDecimalValue(n, writer)
        case _ =>
          wrongType(value, writer)
          writer.writeToken("")
      }
    }

    def writeOptions(writer: (String, Any) => Unit) = {

      writeSign(sign, writer)
      writeNumberFill(fill, writer)
    }
  }

  case class DecimalImplicitImpl(width: Int, impl: Int, sign: NumberSign, fill: FillMode)
      extends NumberFormatBase(code, width, width, sign, true, fill)
      with ImplicitDecimal
      with FlatFileFormat {

    def genericType = GenericType.REAL

    override protected def lengthCountsSignAndMark(): Boolean = true

    /**
     * Example: with impl 2, the token "12345" becomes the unscaled value 12345 at scale 2, which
     * is 123.45.
     */
    def parse(lexer: LexerBase): math.BigDecimal = {

      checkIntegerFormat(lexer)
      new math.BigDecimal(new math.BigInteger(lexer.token), impl)
    }

    def write(value: Any, writer: WriterBase): Unit = {

      value match {
        // Only Weave numbers and java.math.BigDecimal are accepted here; other Java number types
        // such as Integer fall through to wrongType.
        case n: WeaveNumber => writeImplicit(n.toBigDecimal.bigDecimal, writer)
        case n: math.BigDecimal   => writeImplicit(n, writer)
        case _: Any =>
          wrongType(value, writer)
          writer.writeToken("")
      }
    }

    def writeOptions(writer: (String, Any) => Unit) = {

      writer(implicitKey, impl)
      writeSign(sign, writer)
      writeNumberFill(fill, writer)
    }

    // shift by the implicit decimal places and round to a whole number before writing
    private def writeImplicit(dec: math.BigDecimal, writer: WriterBase) = {

      writer.startToken()
      // Example with impl 2: 1.235 moves to 123.5, and HALF_UP rounds it to 124. After
      // setScale(0), toBigIntegerExact has no fraction left to reject.
      val adj = dec
        .movePointRight(impl)
        .setScale(0, math.RoundingMode.HALF_UP)
      writeBigInteger(adj.toBigIntegerExact(), writer)
    }
  }

  case class DecimalPatternImpl(width: Int, pattern: String, locale: Locale, fill: FillMode)
      extends StringFormatBase(code, width, width, fill)
      with FlatFileFormat {

    def genericType = GenericType.REAL

    /**
     * A new formatter is built on each call, so no java.text.DecimalFormat instance, which is not
     * thread-safe, is shared between calls.
     */
    private def buildFormat() =
      new java.text.DecimalFormat(pattern, new DecimalFormatSymbols(locale))

    def parseToken(lexer: LexerBase): java.lang.Number = {
      val format = buildFormat()
      // Parsing to BigDecimal keeps every digit of the token instead of rounding it through a
      // double.
      format.setParseBigDecimal(true)
      format.parse(lexer.token)
    }

    def buildToken(value: Any, writer: WriterBase): String = {

      value match {
        // Only this branch calls writer.startToken before formatting; the java.lang.Number branch
        // formats directly.
        case n: WeaveNumber =>
          writer.startToken()
          if (n.canBeInt)
            buildFormat().format(n.toInt.asInstanceOf[java.lang.Integer])
          else if (n.canBeLong)
            buildFormat().format(n.toLong.asInstanceOf[java.lang.Long])
          else if (n.isWhole()) buildFormat().format(n.toBigInt.bigInteger)
          else buildFormat().format(n.toBigDecimal.bigDecimal)

        case n: java.lang.Number =>
          buildFormat().format(n)

        case _ =>
          wrongType(value, writer)
          ""
      }
    }

    def writeOptions(writer: (String, Any) => Unit) = {

      writePattern(pattern, writer)
      writeLocale(locale, writer)
    }
  }

}

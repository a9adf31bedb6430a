/*
 * Reads and writes zoned (overpunched) decimal fields, where one digit at a fixed end of the field
 * is replaced by a character that carries both that digit and the number's sign. On parse,
 * removeSign swaps the sign character back to a plain digit and reports negativity,
 * checkZonedValue strips any non-digits, and the subclass turns the remaining digits into an
 * integer or an implied-decimal value. On write, the value is rendered as a signed digit string
 * and writeZoned fits it to the width and overpunches the sign end. readFormat and apply choose
 * the integer form when no implied decimal places are given.
 */
package com.garletia.flatfile._1._3._0.lib.schema.fftypes
import java.math.{BigDecimal => JBigDecimal, BigInteger => JBigInteger}
import spire.math.{Number => SpireNumber}
import java.util.{Map => JavaMap}
import com.garletia.flatfile._1._3._0.lib.lexical.formats._
import com.garletia.flatfile._1._3._0.lib.lexical._
import com.garletia.flatfile._1._3._0.lib.lexical.TypeFormatConstants._
import com.garletia.flatfile._1._3._0.lib.lexical.formats.TypeFormatBase._
object ZonedFormat extends FormatFactory {
  def code = "Zoned"
  // Overpunch characters in the sign position, mapped to the digit they carry
  val zonedPositiveMap = Map[Char, Char]('{' -> '0', 'A' -> '1', 'B' -> '2', 'C' -> '3', 'D' -> '4', 'E' -> '5', 'F' -> '6', 'G' -> '7', 'H' -> '8', 'I' -> '9')
  val zonedNegativeMap = Map[Char, Char]('}' -> '0', 'J' -> '1', 'K' -> '2', 'L' -> '3', 'M' -> '4', 'N' -> '5', 'O' -> '6', 'P' -> '7', 'Q' -> '8', 'R' -> '9')
  // Digit to overpunch character, used when writing
  val toZonedPositiveMap = zonedPositiveMap.map(_.swap)
  val toZonedNegativeMap = zonedNegativeMap.map(_.swap)
  /**
   * The sign is handled here through overpunching, so the parent format is given UNSIGNED, a fixed
   * width, and zero fill.
   */
  abstract class ZonedFormatBase(width: Int, sign: NumberSign) extends NumberFormatBase(code, width, width, NumberSign.UNSIGNED, true, FillMode.ZEROES) with FlatFileFormat {
    // Replaces the overpunched sign character with its digit, returning true if negative
    def removeSign(lexer: LexerBase): Boolean = {
      val builder = lexer.tokenBuilder
      // Rewrites one character in place. An unmapped character is reported, replaced by '0' and
      // treated as positive, so parsing can continue.
      def checkAndChange(offset: Int): Boolean = {
        val charAt = builder.charAt(offset)
        zonedPositiveMap.get(charAt) match {
          case Some(c) => builder.setCharAt(offset, c); false
          case None => zonedNegativeMap.get(charAt) match {
            case Some(c) => builder.setCharAt(offset, c); true
            case None =>
              invalidCharacter(charAt, lexer)
              builder.setCharAt(offset, '0')
              false
          }
        }
      }
      sign match {
        case NumberSign.ALWAYS_RIGHT => checkAndChange(builder.length() - 1)
        case NumberSign.ALWAYS_LEFT => checkAndChange(0)
        case _ => throw new IllegalStateException("Invalid sign placement for zoned decimal")
      }
    }

    // Drops any non-digit characters from the token, returning the remaining digit count
    def checkZonedValue(lexer: LexerBase): Int = {
      val builder = lexer.tokenBuilder
      @annotation.tailrec
      def checkr(index: Int): Unit = {
        if (index < builder.length) {
          val chr = builder.charAt(index)
          if (chr >= '0' && chr <= '9') {
            checkr(index + 1)
          } else {
            invalidCharacter(chr, lexer)
            builder.deleteCharAt(index)
            checkr(index)
          }
        }
      }
      checkr(0)
      // This count excludes the deleted characters, and the integer parser uses it to size its
      // result.
      builder.length()
    }

    def writeZoned(text: String, writer: WriterBase): Unit = {
      if (text.length == 0) {
        throw new IllegalStateException("Zoned decimal text cannot be empty")
      }
      // A leading '+' or '-' is stripped. Any other first character is kept as part of the digits.
      val (negate, digits) = text.charAt(0) match {
        case '+' => (false, text.substring(1))
        case '-' => (true, text.substring(1))
        case _ => (false, text)
      }
      val builder = new java.lang.StringBuilder(width)
      val actual = digits.length
      // Longer input keeps only the rightmost width digits, and shorter input is zero-padded on
      // the left. With width 5, "-123" becomes "00123".
      if (actual == width) {
        builder.append(digits)
      } else if (actual > width) {
        builder.append(digits, actual - width, actual)
      } else {
        TypeFormatBase.fillPadding(width - actual, ZEROES, builder)
        builder.append(digits)
      }
      // Continuing the example, with sign on the right, the last '3' maps to 'L' in the negative
      // map, giving "0012L". With sign on the left, '0' maps to '}', giving "}0123".
      val map = if (negate) toZonedNegativeMap else toZonedPositiveMap
      def replace(index: Int): Unit = {
        val char = builder.charAt(index)
        map.get(char) match {
          case Some(c) => builder.setCharAt(index, c)
          // Only '0' to '9' have overpunch codes, so a non-digit left in the sign position fails
          // the write.
          case None => throw new IllegalStateException(s"Invalid character '$char' in sign position for zoned decimal")
        }
      }
      sign match {
        case NumberSign.ALWAYS_RIGHT => replace(width - 1)
        case NumberSign.ALWAYS_LEFT => replace(0)
        case _ => throw new IllegalStateException("Invalid sign placement for zoned decimal")
      }
      writer.writeToken(builder.toString)
    }
  }

  case class ZonedDecimalImpl(width: Int, impl: Int, sign: NumberSign) extends ZonedFormatBase(width, sign) with ImplicitDecimal {
    override def genericType: GenericType = GenericType.REAL
    override def parse(lexer: LexerBase) = {
      val neg = removeSign(lexer)
      checkZonedValue(lexer)
      // The digits become the unscaled value and impl is the scale. For example, "0012L" with impl
      // 2 becomes 123 scaled to 1.23, then -1.23.
      val bd  = new JBigDecimal(new JBigInteger(lexer.token), impl)
      if (neg) bd.negate() else bd
    }
    override def write(value: Any, writer: WriterBase): Unit = {
      def writeImplicit(decimal: JBigDecimal): Unit = {
        writer.startToken()
        // Shifting by impl makes the value whole. For example, 1.235 with impl 2 becomes 123.5,
        // which rounds HALF_UP to 124. Scale 0 lets toBigIntegerExact succeed.
        val adjusted = decimal.movePointRight(impl).setScale(0, java.math.RoundingMode.HALF_UP)
        writeZoned(adjusted.toBigIntegerExact.toString, writer)
      }
      value match {
        case sn: SpireNumber => writeImplicit(sn.toBigDecimal.bigDecimal)
        case jbd: JBigDecimal => writeImplicit(jbd)
        case _ =>
          // The wrong type is reported, and zero is written so the field keeps its width.
          wrongType(value, writer)
          writeImplicit(JBigDecimal.ZERO)
      }
    }
    override def writeOptions(spw: (String, Any) => Unit): Unit = {
      // Emits the implied decimal places and then the sign placement.
      writeImplicit(impl, spw)
      writeSign(sign, spw)
    }
  }

  case class ZonedIntegerImpl(width: Int, sign: NumberSign) extends ZonedFormatBase(width, sign) {
    override def genericType: GenericType = GenericType.INTEGER
    override def parse(lexer: LexerBase) = {
      val neg = removeSign(lexer)
      val digits = checkZonedValue(lexer)
      val value = convertSizedInteger(lexer, digits)
      if (neg) {
        value match {
          // Negation follows the concrete type returned by convertSizedInteger.
          case i: Int => -i
          case l: Long => -l
          case b: JBigInteger => b.negate()
        }
      } else {
        value
      }
    }
    override def write(value: Any, writer: WriterBase): Unit = {
      writer.startToken()
      value match {
        // Spire numbers are narrowed to the smallest of Int, Long or BigInteger that holds them
        // before being turned into text.
        case sn: SpireNumber if sn.canBeInt => writeZoned(sn.toInt.toString, writer)
        case sn: SpireNumber if sn.canBeLong => writeZoned(sn.toLong.toString, writer)
        case sn: SpireNumber => writeZoned(sn.toBigInt.bigInteger.toString, writer)
        case n: Number => writeZoned(n.toString, writer)
        case _ =>
          wrongType(value, writer)
          writeZoned("0", writer)
      }
    }
    override def writeOptions(spw: (String, Any) => Unit): Unit = {
      writeSign(sign, spw)
    }
  }

  /**
   * Zero implied places gives the integer format instead of a decimal with scale 0.
   */
  def apply(width: Int, sign: NumberSign, impl: Int): TypeFormat = if (impl == 0) apply(width, sign) else ZonedDecimalImpl(width, impl, sign)
  def apply(width: Int, sign: NumberSign): TypeFormat = ZonedIntegerImpl(width, sign)

  def readFormat(width: Int, map: JavaMap[String, AnyRef]): TypeFormat = {
    val sign = getSign(map)
    // The implicit key is optional. Without it, the field reads as an integer.
    if ((map != null) && map.containsKey(implicitKey)) {
      val impl = getRequiredInt(implicitKey, map)
      apply(width, sign, impl)
    } else {
      apply(width, sign)
    }
  }
}

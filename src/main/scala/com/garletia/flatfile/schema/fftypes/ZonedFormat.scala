/*
 * Reads and writes zoned numbers in fixed-width flat-file fields, where one end character holds
 * both a digit and the sign. The factory object builds an integer format when there are no
 * implicit decimal places and a decimal format otherwise, and both share ZonedFormatBase. On read,
 * load fills the lexer token, and parse hands it to convertZoned, which swaps the sign character
 * for its digit, drops other non-digits, then builds the number. On write, convertToZoned makes a
 * plain digit string, and writeZoned pads or cuts it to the width and puts a sign character from
 * the writer's maps in the sign position.
 */
package com.garletia.flatfile.schema.fftypes

import java.io.IOException
import java.math.{BigDecimal, BigInteger, RoundingMode}

import com.garletia.flatfile.lexical._
import com.garletia.flatfile.lexical.formats.{NumberFormatBase, TypeFormatBase}
import com.garletia.flatfile.lexical.parameter.Mediator
import com.garletia.flatfile.lexical.settings.{FlatFileSettingKeys, SettingsKey}
import org.mule.weave.v2.model.values.math.{Number => WeaveNumber}

object ZonedFormat extends FormatFactory {

  import TypeFormatConstants._

  /**
   * An impl of 0 means no implied decimal places and gives an integer format; any other value
   * gives a decimal format with that many implied places.
   */
  def apply(width : Int, sign : NumberSign, impl : Int, fill : Char) : TypeFormat =
    if (impl==0)
      new ZonedIntegerImpl(width,sign,fill)
    else
      ZonedDecimalImpl(width,impl,sign,fill)

  def apply(width : Int, sign : NumberSign, fill : Char) : TypeFormat =
    ZonedIntegerImpl(width,sign,fill)

  /**
   * Same choice as above, with the fill character set to '0'.
   */
  def apply(width : Int, sign : NumberSign, impl : Int) : TypeFormat =
    if (impl==0)
      new ZonedIntegerImpl(width,sign,'0')
    else
      ZonedDecimalImpl(width,impl,sign,'0')

  def apply(width : Int, sign : NumberSign) : TypeFormat =
    ZonedIntegerImpl(width, sign, '0')

  /**
   * The implicit key decides between decimal and integer; a null map or a map without that key
   * always gives an integer format.
   */
  override def readFormat(width : Int, map : ValueMap) : TypeFormat = {
    val sign = getSign(map)
    if (null != map && map.containsKey(implicitKey))
      apply(width, sign, getRequiredInt(implicitKey, map))
    else
      apply(width, sign)
  }

  /**
   * Passed as the format code to NumberFormatBase by every zoned format.
   */
  def code = "Zoned"

  /**
   * Each map goes from a sign-position character to the digit it stands for; the strict positive
   * map sends each digit to itself, so a plain digit reads as positive.
   */
  val zonedStrictPositiveMap = Map('0'->'0','1'->'1','2'->'2','3'->'3','4'->'4','5'->'5','6'->'6','7'->'7','8'->'8','9'->'9')
  val zonedStrictNegativeMap = Map('p'->'0','q'->'1','r'->'2','s'->'3','t'->'4','u'->'5','v'->'6','w'->'7','x'->'8','y'->'9')
  val zonedModifiedPositiveMap = Map('{'->'0','A'->'1','B'->'2','C'->'3','D'->'4','E'->'5','F'->'6','G'->'7','H'->'8','I'->'9')
  val zonedModifiedNegativeMap = Map('}'->'0','J'->'1','K'->'2','L'->'3','M'->'4','N'->'5','O'->'6','P'->'7','Q'->'8','R'->'9')

  // reverse maps, from digit to zoned sign character
  val toZonedStrictPositiveMap = zonedStrictPositiveMap.map {kv => (kv._2,kv._1)}
  /**
   * Each forward map has ten distinct digit values, so inverting it loses no entry.
   */
  val toZonedStrictNegativeMap = zonedStrictNegativeMap.map {kv => (kv._2,kv._1)}
  val toZonedModifiedPositiveMap = zonedModifiedPositiveMap.map {kv => (kv._2,kv._1)}
  val toZonedModifiedNegativeMap = zonedModifiedNegativeMap.map {kv => (kv._2,kv._1)}

  case class ZonedIntegerImpl(width : Int, sign : NumberSign, fill : Char) extends ZonedFormatBase(width,sign,fill)
  {
    override def genericType = GenericType.INTEGER

    /**
     * The sign must be removed before checkZonedValue, since checkr would otherwise report and
     * delete the sign character and its digit would be lost.
     */
    override def convertZoned(lexer: FlatFileLexer) : AnyRef = {
      val neg = removeSign(lexer)
      val digits = checkZonedValue(lexer)
      // The result is Integer, Long or BigInteger, and the negation below keeps that same type.
      val value = convertSizedInteger(lexer,digits)
      if (!neg)
        value
      else
        value match {
          case i : java.lang.Integer => Integer.valueOf(-i.intValue())
          case l : java.lang.Long => java.lang.Long.valueOf(-l.longValue())
          case b : BigInteger => b.negate()
        }
    }

    override def convertToZoned(value : AnyRef , writer: FlatFileWriter) : Unit =
    {
      writer.startToken()
      // Each branch gives a decimal string with at most a leading '-', which writeZoned strips off
      // and turns into the sign character.
      val (str) =
        value match {
        case v: WeaveNumber =>
          if (v.canBeInt())
            v.toInt().toString()
          else if (v.canBeLong())
            v.toLong().toString()
          else
            v.toBigInt().bigInteger.toString
        case v : Number => v.toString
        case _ => {
          // A value of another type is reported and written as zero.
          wrongType(value,writer)
          "0"
        }
      }
      writeZoned(str,writer)
    }

    override def writeOptions(writer : pairWriter) : Unit = writeSign(sign,writer)

    override def fixFormat(key : SettingsKey, value : Any) : TypeFormat =
    {
      // Only the missing-values setting changes the format, giving a copy with the new fill; the
      // value must be a Char or the cast throws ClassCastException.
      if (FlatFileSettingKeys.MISSING_VALUES == key)
        new ZonedIntegerImpl(width,sign,value.asInstanceOf[Char])
      else
        this

    }

  }

  /**
   * Holds impl implied decimal places, so digits are read and written as an unscaled whole number.
   */
  case class ZonedDecimalImpl(width : Int, impl : Int, sign : NumberSign, fill : Char) extends ZonedFormatBase(width,sign,fill) with ImplicitDecimal
  {
    override def genericType = GenericType.REAL

    override def convertZoned(lexer: FlatFileLexer) : AnyRef = {
      // As with integers, the sign goes first so its digit is not dropped as an invalid character.
      val neg = removeSign(lexer)
      checkZonedValue(lexer)
      // The token holds only digits once the sign is removed and other characters are reported
      // and dropped, read as an unscaled value; for example "12345" with impl 2 gives 123.45.
      val bd = new BigDecimal(new BigInteger(lexer.token),impl)
      // negate keeps the scale, so "12345" with impl 2 and a negative sign gives -123.45.
      if (neg)
        bd.negate()
      else
        bd
    }

    override def convertToZoned(value : AnyRef , writer: FlatFileWriter) : Unit =
    {
      val bd =
        value match {
          // Only Weave numbers and java.math.BigDecimal are accepted; any other type, Integer
          // included, is reported and written as zero.
          case v: WeaveNumber => v.toBigDecimal.bigDecimal
          case v: BigDecimal => v
          case _ => {
            wrongType(value,writer)
            BigDecimal.ZERO
          }
        }
      writer.startToken()
      // After movePointRight the value is in implicit-decimal units, rounded to a whole number;
      // for example 12.345 with impl 2 becomes 1234.5 and is written as the digits 1235.
      val adjust = bd.movePointRight(impl).setScale(0,RoundingMode.HALF_UP)
      // With scale 0 toBigIntegerExact has no fraction to reject; a negative result keeps its '-'
      // for writeZoned to turn into the sign.
      writeZoned(adjust.toBigIntegerExact.toString,writer)
    }

    override def writeOptions(writer : pairWriter) : Unit = {
      // Writes the implicit places first, then the sign placement.
      writeImplicit(impl,writer)
      writeSign(sign,writer)
    }

    override def fixFormat(key : SettingsKey, value : Any) : TypeFormat =
    {
      if (FlatFileSettingKeys.MISSING_VALUES == key)
        new ZonedDecimalImpl(width,impl,sign,value.asInstanceOf[Char])
      else
        this

    }

  }

  abstract class ZonedFormatBase( width : Int, sign : NumberSign, fill : Char)
    extends NumberFormatBase(code,width,width,NumberSign.UNSIGNED,true,FillMode.ZEROES,fill)
      with FlatFileFormat with Mediator {

    // replaces the sign character in the token by its digit, returning true if the sign is negative
    def removeSign(lexer : FlatFileLexer) : Boolean = {
      val builder = lexer.tokenBuilder

      // Three outcomes: a positive sign character becomes its digit and gives false, a negative
      // one becomes its digit and gives true, anything else gives false.
      def checkAndChange(offset : Int) : Boolean = {
        val char = builder.charAt(offset)
        lexer.getZonedPositiveChars.get(char) match {
          case Some(char) => {
            builder.setCharAt(offset, char)
            false
          }
          case None =>
            lexer.getZonedNegativeChars.get(char) match {
              case Some(char) => {
                builder.setCharAt(offset, char)
                true
              }
              case None => {
                // A non-digit is reported and set to '0' instead of deleted, so the token keeps
                // its width and the later digit check does not remove it.
                if (char < '0' || char > '9') {
                  invalidCharacter(char, lexer)
                  builder.setCharAt(offset, '0')
                }
                false
              }
            }
        }
      }

      // Only right or left sign placement is supported; any other NumberSign throws here during
      // parsing.
      sign match {
        case NumberSign.ALWAYS_RIGHT => checkAndChange(builder.length-1)
        case NumberSign.ALWAYS_LEFT => checkAndChange(0)
        case _ =>
          throw new IllegalStateException("Invalid sign placement for zoned decimal")
      }
    }

    // removes every non-digit character from the token, reporting each one
    @annotation.tailrec
    private final def checkr(index : Int, builder : java.lang.StringBuilder, lexer : LexerBase) : Unit = {
      if (index<builder.length) {
        val chr = builder.charAt(index)
        if (chr < '0' || chr > '9') {
          invalidCharacter(chr,lexer)
          builder.deleteCharAt(index)
          // The index is not advanced after a deletion because the next character has shifted into
          // it; for example "1x2" ends as "12".
          checkr(index,builder,lexer)
        } else
          checkr(index+1,builder,lexer)
      }
    }

    /**
     * Returns the number of digits left after the clean-up, which the integer format uses to size
     * its value.
     */
    def checkZonedValue(lexer : LexerBase) : Int = {
      val builder = lexer.tokenBuilder
      checkr(0,builder,lexer)
      builder.length
    }

    def convertZoned(lexer: FlatFileLexer) : AnyRef

    override def parse(lexer : LexerBase) =
      if (lexer.isInstanceOf[FlatFileLexer])
        convertZoned(lexer.asInstanceOf[FlatFileLexer])
      else
        throw new IllegalStateException("ZonedFormat requires FlatFileLexer")

    private def replace(index : Int, builder : java.lang.StringBuilder, map : Map[Char,Char]) = {
      val char = builder.charAt(index)
      // The digit at the index is swapped for its sign character; a character missing from the
      // map, such as a non-digit, throws.
      map.get(char) match {
        case Some(char) => builder.setCharAt(index,char)
        case None => throw new IllegalStateException(s"Invalid character '$char' in sign position for zoned decimal")
      }
    }

    def writeZoned(text : String, writer: FlatFileWriter) : Unit = {
      if (text.length==0)
        throw new IllegalStateException("Zoned decimal text cannot be empty")

      // A leading '+' or '-' is split off, so "-123" gives negate true and digits "123".
      val (negate,digits) =
        text.charAt(0) match {
          case '+' => (false,text.substring(1))
          case '-' => (true,text.substring(1))
          case _ => (false,text)
        }
      val builder = new java.lang.StringBuilder(width)
      val actual = digits.length
      if (actual==width)
        builder.append(digits)
      else if (actual>width) {
        if (writeTruncationError)
          throw new IllegalStateException(s"Value $text too large for zoned decimal field of width $width")
        else
          // The rightmost width digits are kept, so 12345 in a field of width 3 writes 345.
          builder.append(digits,actual-width,actual)
      } else {
        // Padding is always with '0', not the fill character; "-123" in width 5 becomes "00123"
        // before its sign position is replaced.
        TypeFormatBase.fillPadding(width-actual,'0',builder)
        builder.append(digits)
      }

      // The map is chosen by the sign of the text, so zero written as "0" always takes the
      // positive character.
      val map = if (negate) writer.getZonedNegativeChars else writer.getZonedPositiveChars
      sign match {
        case NumberSign.ALWAYS_RIGHT => replace(width-1,builder,map)
        case NumberSign.ALWAYS_LEFT => replace(0,builder,map)
        case _ => throw new IllegalStateException("Invalid sign placement for zoned decimal")
      }
      writer.writeToken(builder.toString())
    }

    def convertToZoned(value : AnyRef, writer : FlatFileWriter) : Unit

    override def write(value : AnyRef, writer: WriterBase) =
      if (writer.isInstanceOf[FlatFileWriter])
        convertToZoned(value,writer.asInstanceOf[FlatFileWriter])
      else
        throw new IllegalStateException("ZonedFormat requires FlatFileWriter")

    override def load(lexer: FlatFileLexer, quant: Int) = {
      try
      // Reads up to maxLength characters, which here equals the field width.
      lexer.load(maxLength, quant)
      catch {
        case exc : IOException =>
          if (lexer.isLenient)
            // In lenient mode a read error gives true only if some characters were already
            // collected, so a partial last field can still be parsed.
            lexer.tokenBuilder.length!=0
          else
            throw exc
      }
    }

    /**
     * Reports the fill given to this instance, which fixFormat replaces with a new copy.
     */
    override def getFillChar = fill

    override def getFillMode = fillMode
  }

}

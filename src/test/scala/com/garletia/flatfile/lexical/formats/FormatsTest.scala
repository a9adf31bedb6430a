/*
 * Parses and writes single tokens with type formats and checks both the value and the error
 * conditions reported. It covers padded strings, integers with sign placement, implied and
 * explicit decimals, and dates and times. read pushes one token through an anonymous LexerBase
 * whose buffer is filled in advance. write sends one value through an X12Writer into a byte
 * buffer. Both helpers clear the shared errors buffer and return what recorder gathered, so each
 * assertion compares a (result, errors) pair.
 */
package com.garletia.flatfile.lexical.formats

import java.io.ByteArrayOutputStream
import java.math.{BigDecimal, BigInteger}
import java.nio.charset.StandardCharsets.US_ASCII
import java.time.format.DateTimeParseException
import java.util.{Calendar, GregorianCalendar}
import javax.xml.datatype.XMLGregorianCalendar

import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition._
import com.garletia.flatfile.lexical.TypeFormatConstants.{FillMode, NumberSign}
import com.garletia.flatfile.lexical._
import com.garletia.flatfile.lexical.formats.utils.DateParser
import com.garletia.flatfile.lexical.x12.X12Constants
import com.garletia.flatfile.lexical.x12.X12Constants.CharacterRestriction.UNRESTRICTED
import com.garletia.flatfile.lexical.x12.X12Writer
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ListBuffer

class FormatsTest {
  val errors = ListBuffer[ErrorCondition]()
  /**
   * Keeps only the condition and drops the format and message. Because of that the tests can
   * compare plain lists such as List(TOO_LONG).
   */
  val recorder = new ErrorHandler { def error(t: TypeFormat, e: ErrorCondition, s: String): Unit = errors += e }

  /** Parse one token; also gives the errors reported. */
  def read(fmt: TypeFormat, text: String, mark: Char = '.'): (Any, List[ErrorCondition]) = {
    errors.clear()
    // The stream is null and init and advance do nothing, so the token appended here is all the
    // format can read. decimalMark lets explicit decimals be read with ',' as the mark.
    val lexer = new LexerBase(null) {
      token.append(text); decimalMark = mark
      def init(): Unit = (); def advance(): Unit = ()
    }
    lexer.setHandler(recorder)
    (fmt.parse(lexer), errors.toList)
  }

  def write(fmt: TypeFormat, value: Any): (String, List[ErrorCondition]) = {
    errors.clear()
    val out = new ByteArrayOutputStream
    // UNRESTRICTED keeps the writer from rejecting characters, so only the format's own checks
    // report errors.
    val w = new X12Writer(out, US_ASCII, '*', ':', '^', '~', null, -1, UNRESTRICTED)
    w.setHandler(recorder)
    // close flushes the writer into out before the text is read.
    fmt.write(value.asInstanceOf[AnyRef], w); w.close()
    (out.toString("US-ASCII"), errors.toList)
  }

  def x12(code: String, min: Int, max: Int) = X12Constants.buildType(code, min, max)

  @Test def stringLengthAndFill(): Unit = {
    // LEFT pads with spaces after the text up to the minimum length of 5; RIGHT pads before the
    // text.
    assertEquals(("AB   ", Nil), write(new GeneralStringFormat("AN", 5, 10, FillMode.LEFT), "AB"))
    assertEquals(("   AB", Nil), write(new GeneralStringFormat("AN", 5, 10, FillMode.RIGHT), "AB"))
    // Too long to write: the value is cut to the maximum of 2 and TOO_LONG is reported.
    assertEquals(("AB", List(TOO_LONG)), write(x12("AN", 1, 2), "ABC"))
    // A number given to an AN format is reported as WRONG_TYPE but is still written as "12".
    assertEquals(("12", List(WRONG_TYPE)), write(x12("AN", 1, 2), Int.box(12)))
    // Reading drops trailing spaces; with FillMode.NONE the leading spaces are kept, as in the
    // next check.
    assertEquals(("AB", Nil), read(x12("AN", 2, 10), "AB   "))
    assertEquals(("  AB", Nil), read(new GeneralStringFormat("AN", 1, 9, FillMode.NONE), "  AB"))
    // A short value is still returned, together with TOO_SHORT.
    assertEquals(("A", List(TOO_SHORT)), read(x12("AN", 2, 10), "A"))
    assertEquals(List(TOO_LONG), read(x12("ID", 1, 2), "ABC")._2)
    // Strings cannot be filled with zeroes; the constructor rejects this.
    try { new GeneralStringFormat("AN", 1, 2, FillMode.ZEROES); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test def integersAndSigns(): Unit = {
    // Leading zeros and a minus sign are accepted; "-0042" reads as -42.
    assertEquals((Int.box(-42), Nil), read(x12("N0", 1, 5), "-0042"))
    // A leading '+' is reported as INVALID_CHARACTER, but the value 5 is still returned.
    assertEquals((Int.box(5), List(INVALID_CHARACTER)), read(x12("N0", 1, 5), "+5"))
    // Values beyond the Int range come back as Long, and beyond the Long range as BigInteger.
    assertEquals((Long.box(123456789012L), Nil), read(x12("N", 1, 20), "123456789012"))
    assertEquals(new BigInteger("12345678901234567890"), read(x12("N", 1, 20), "12345678901234567890")._1)
    assertEquals(List(TOO_LONG), read(x12("N0", 1, 2), "123")._2)
    // The sign is not counted in the minimum of 3, so -7 is written as "-007".
    assertEquals(("-007", Nil), write(x12("N0", 3, 5), Int.box(-7)))
    // ALWAYS_RIGHT writes the sign after the digits and writes it for positive values too, as
    // "42+".
    val right = new IntegerFormat("I", 1, 5, NumberSign.ALWAYS_RIGHT, false, FillMode.ZEROES)
    assertEquals(Int.box(-42), read(right, "42-")._1)
    assertEquals(("42-", Nil), write(right, Int.box(-42)))
    assertEquals(("42+", Nil), write(right, Int.box(42)))
    // With an OPTIONAL sign and the fifth argument true, a positive value is written with a
    // leading '+'.
    assertEquals(("+42", Nil), write(new IntegerFormat("I", 1, 5, NumberSign.OPTIONAL, true, FillMode.ZEROES), Int.box(42)))
    val unsigned = new IntegerFormat("I", 1, 5, NumberSign.UNSIGNED, false, FillMode.LEFT)
    // An unsigned format rejects a negative value with INVALID_VALUE when writing, and rejects '-'
    // with INVALID_CHARACTER when reading.
    assertEquals(List(INVALID_VALUE), write(unsigned, Int.box(-1))._2)
    // LEFT fill pads 7 with spaces to the minimum of 3, giving "7  ".
    assertEquals(("7  ", Nil), write(new IntegerFormat("I", 3, 5, NumberSign.UNSIGNED, false, FillMode.LEFT), Int.box(7)))
    assertEquals(List(INVALID_CHARACTER), read(unsigned, "-1")._2)
    assertEquals(List(WRONG_TYPE), write(unsigned, "x")._2)
    // The X12 N0 format accepts a numeric string and pads it with zeros as it would a number.
    assertEquals(("004", Nil), write(x12("N0", 3, 5), "4"))
  }

  @Test def impliedAndExplicitDecimals(): Unit = {
    // N2 means two implied decimals, so "-1234" reads as -12.34.
    assertEquals(new BigDecimal("-12.34"), read(x12("N2", 1, 10), "-1234")._1)
    // 12.345 is rounded to 12.35 and written without a point, giving "1235". 0.5 becomes "50",
    // which is padded to the minimum of 4 as "0050".
    assertEquals(("1235", Nil), write(x12("N2", 1, 10), new BigDecimal("12.345")))
    assertEquals(("0050", Nil), write(x12("N2", 4, 10), new BigDecimal("0.5")))
    assertEquals((new BigDecimal("-1.50"), Nil), read(x12("R", 1, 10), "-1.50"))
    // "12.34" is longer than the maximum of 3.
    assertEquals(List(TOO_LONG), read(x12("R", 1, 3), "12.34")._2)
    // "1.5" is already three characters, yet it is padded to "01.5", so the decimal point does not
    // count toward the minimum length.
    assertEquals(("01.5", Nil), write(x12("R", 3, 10), new BigDecimal("1.5")))
    val nm = new ExplicitDecimalFormat("NM", 1, 16, NumberSign.OPTIONAL, true, FillMode.ZEROES, true, false, false, false)
    // With '.' as the mark, the ',' grouping separator is skipped. With ',' as the mark in the
    // next check, "-2,5" reads as -2.5.
    assertEquals(new BigDecimal("1234.5"), read(nm, "1,234.5")._1)
    assertEquals((new BigDecimal("-2.5"), Nil), read(nm, "-2,5", ','))
    // A second decimal point is an invalid character.
    assertEquals(List(INVALID_CHARACTER), read(nm, "1.2.3")._2)
  }

  @Test def datesAndTimes(): Unit = {
    // A six-digit date is read as yymmdd; "230115" becomes 15 January 2023.
    val date = read(x12("DT", 6, 8), "230115")._1.asInstanceOf[Calendar]
    assertEquals(List(2023, Calendar.JANUARY, 15), List(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE)))
    // Two-digit years are placed in a century: 99 gives 1999, while 23 above gave 2023.
    assertEquals(1999, read(x12("DT", 6, 6), "991231")._1.asInstanceOf[Calendar].get(Calendar.YEAR))
    assertEquals(List(INVALID_VALUE), read(x12("DT", 8, 8), "20230230")._2)
    // VALDT6 writes the six-digit form; a format with a minimum length of 8 writes the full year.
    assertEquals("230115", write(X12Constants.VALDT6, date)._1)
    assertEquals("20230115", write(x12("DT", 8, 8), date)._1)
    // Time is milliseconds since midnight: 12:30:45 is 45045000 ms, and the hundredths "01" add 10
    // ms, giving 45045010.
    assertEquals((Int.box(45045010), Nil), read(x12("TM", 4, 8), "12304501"))
    // Hour 24 is invalid.
    assertEquals(List(INVALID_VALUE), read(x12("TM", 4, 8), "2460")._2)
    // Seconds are written because the length allows it, and the hundredths only when they are not
    // zero; VALTM4 writes only HHMM.
    assertEquals("123045", write(x12("TM", 4, 8), Int.box(45045000))._1)
    assertEquals("12304501", write(x12("TM", 4, 8), Int.box(45045010))._1)
    assertEquals("1230", write(X12Constants.VALTM4, Int.box(45045000))._1)
    // Each variation must parse to an XMLGregorianCalendar without errors and write back the same
    // text. The cases cover a year alone, a time zone offset, fractional seconds and a time with
    // an offset.
    for ((variation, text) <- List(XmlDateFormat.Variation.DATE -> "2023", XmlDateFormat.Variation.DATETIME -> "202301151230-0500",
      XmlDateFormat.Variation.DATETIME -> "20230115123045.25", XmlDateFormat.Variation.TIME -> "0930+0100")) {
      val fmt = new XmlDateFormat("DTM", 1, 24, variation)
      val (value, errs) = read(fmt, text)
      assertTrue(text, value.isInstanceOf[XMLGregorianCalendar] && errs.isEmpty)
      assertEquals(text, write(fmt, value)._1)
    }
    // Month 13 is rejected as INVALID_VALUE.
    assertEquals(List(INVALID_VALUE), read(new XmlDateFormat("DT", 1, 8, XmlDateFormat.Variation.DATE), "20231301")._2)
    // Dates are resolved strictly with the uuuu year pattern: 29 February passes in 2024 and
    // throws in 2023.
    DateParser.resolveDateTime("20240229", "uuuuMMdd")
    try { DateParser.resolveDateTime("20230229", "uuuuMMdd"); fail() } catch { case _: DateTimeParseException => }
  }
}

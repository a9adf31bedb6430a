/*
 * Checks the fixed-length number formats: exact bytes for packed, binary and zoned encodings,
 * zoned rounding and bad characters, overflow on write, and that FlatFile, Copybook and FixedWidth
 * forms read back the option maps they write. roundTrip drives most cases by writing values
 * through a FlatFileWriter and reading them with a FlatFileLexer set up with the matching zoned
 * sign tables.
 */
package com.garletia.flatfile.schema.fftypes

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.math.BigDecimal
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.util
import java.util.Locale

import com.garletia.flatfile.lexical.{ErrorHandler, FlatFileLexer, FlatFileWriter, TypeFormat}
import com.garletia.flatfile.lexical.TypeFormatConstants.{FillMode, NumberSign}
import com.garletia.flatfile.schema.DataMap
import com.garletia.flatfile.schema.model.{Copybook, FlatFile, FixedWidth}
import org.junit.Assert._
import org.junit.Test

class FlatFileFormatsTest {
  import ZonedFormat._

  private def roundTrip(formats: List[TypeFormat], values: List[AnyRef]): (Array[Byte], List[AnyRef]) = {
    val out = new ByteArrayOutputStream
    val writer = new FlatFileWriter(out, ISO_8859_1, "", toZonedStrictPositiveMap, toZonedStrictNegativeMap)
    formats.zip(values).foreach { case (f, v) => f.write(v, writer) }
    writer.close()
    val bytes = out.toByteArray
    val lexer = new FlatFileLexer(new ByteArrayInputStream(bytes), ISO_8859_1, true, false, -1, false,
      zonedStrictPositiveMap, zonedStrictNegativeMap)
    lexer.init()
    (bytes, formats.map { f =>
      assertTrue(f.asInstanceOf[FlatFileFormat].load(lexer, f.maxLength))
      f.parse(lexer)
    })
  }

  @Test def binaryPackedAndZonedValues(): Unit = {
    val formats = List(PackedFormat.PackedFormatImpl(3, true, 1), BinaryFormat.BinaryFormatImpl(2, true, 0),
      BinaryFormat.BinaryFormatImpl(2, false, 0), ZonedFormat(5, NumberSign.ALWAYS_RIGHT), PackedFormat.PackedFormatImpl(2, false, 0))
    val (bytes, read) = roundTrip(formats, List(new BigDecimal("-1234.5"), Integer.valueOf(-2), Integer.valueOf(65535),
      Integer.valueOf(-42), Integer.valueOf(7)))
    // Packed, 3 bytes, one implied decimal: -1234.5 becomes digits 12345 and sign nibble D, so 12
    // 34 5D. Signed binary -2 is FF FE and unsigned 65535 is FF FF.
    assertEquals(List(0x12, 0x34, 0x5D, 0xFF, 0xFE, 0xFF, 0xFF), bytes.take(7).map(_ & 0xFF).toList)
    // The 5-wide zoned -42 fills bytes 7 to 11 as padded digits with the sign carried in the last
    // character.
    assertEquals("0004r", new String(bytes, 7, 5, ISO_8859_1))
    // Unsigned 2-byte packed 7 is digits 007 with sign nibble F.
    assertEquals(List(0x00, 0x7F), bytes.drop(12).map(_ & 0xFF).toList)
    assertEquals(List(new BigDecimal("-1234.5"), -2, 65535, -42, 7), read)
    val w = new FlatFileWriter(new ByteArrayOutputStream, ISO_8859_1, "", Map(), Map())
    // Two signed packed bytes hold only three digits, so 1234 overflows, and one signed binary
    // byte stops at 127, so 200 overflows; both raise IOException.
    try { PackedFormat.PackedFormatImpl(2, true, 0).write(Integer.valueOf(1234), w); fail() } catch { case _: java.io.IOException => }
    try { BinaryFormat.BinaryFormatImpl(1, true, 0).write(Integer.valueOf(200), w); fail() } catch { case _: java.io.IOException => }
  }

  @Test def zonedDecimalRoundsAndDropsNonDigits(): Unit = {
    val zoned = ZonedFormat(5, NumberSign.ALWAYS_RIGHT, 2)
    val (bytes, read) = roundTrip(List(zoned), List(new BigDecimal("-1.235")))
    // -1.235 rounds to two places, -1.24, written as 0012 plus a last character holding 4 and the
    // sign.
    assertEquals("0012t", new String(bytes, ISO_8859_1))
    assertEquals(List(new BigDecimal("-1.24")), read)
    val lexer = new FlatFileLexer(new ByteArrayInputStream("0 12s".getBytes(ISO_8859_1)), ISO_8859_1, true, false, -1, false,
      zonedStrictPositiveMap, zonedStrictNegativeMap)
    val seen = scala.collection.mutable.Buffer[String]()
    lexer.setHandler(new ErrorHandler { def error(t: TypeFormat, c: ErrorHandler.ErrorCondition, e: String): Unit = seen += e })
    lexer.init()
    zoned.asInstanceOf[FlatFileFormat].load(lexer, 5)
    // The space is reported once, yet the value still parses as -1.23.
    assertEquals(new BigDecimal("-1.23"), zoned.parse(lexer))
    assertEquals(List("invalid character ' ' in Zoned value"), seen.toList)
  }

  @Test def formatsReadBackAsWritten(): Unit = {
    // Fixes the length at 6; a null map omits the format key entirely, which the default-option
    // checks below rely on.
    def options(map: util.Map[String, Object]) = {
      val m = new util.HashMap[String, Any]()
      m.put(FlatFile.lengthKey, Integer.valueOf(6))
      if (map != null) m.put(FlatFile.formatKey, map)
      new DataMap(m, None)
    }
    for ((form, code) <- List((FlatFile, "Zoned"), (FlatFile, "Decimal"), (FlatFile, "Integer"), (FlatFile, "String"),
      (Copybook, "Packed"), (Copybook, "Binary"), (FixedWidth, "Integer"))) {
      val opts = new util.HashMap[String, Object]()
      // String and Integer get an empty format map; the other codes get sign and implied-decimal
      // options.
      if (code != "String" && code != "Integer") { opts.put("sign", "always right"); opts.put("implicit", Integer.valueOf(2)) }
      val fmt = form.readFormat(code, options(opts))
      val written = new util.HashMap[String, Any]()
      form.writeFormat(fmt, (k, v) => written.put(k, v))
      val again = form.readFormat(code, new DataMap(written, None))
      assertEquals(code, fmt.getClass, again.getClass)
      // Rewriting the re-read format must give the same map, so no option is lost or added either
      // way.
      assertEquals(code, written, { val w2 = new util.HashMap[String, Any](); form.writeFormat(again, (k, v) => w2.put(k, v)); w2 })
      assertEquals(6, again.maxLength)
    }
    try { Copybook.readFormat("Integer", options(null)); fail() } catch { case _: IllegalArgumentException => }
    assertEquals("Decimal", FlatFile.readFormat("Decimal", options(null)).typeCode)
    assertEquals("Binary", FlatFile.readFormat("Binary", options(null)).typeCode)
    // a pattern's locale reads back as written
    val swiss = new util.HashMap[String, Any]()
    FlatFile.writeFormat(IntegerFormat(8, "#,##0", Locale.forLanguageTag("fr-CH"), FillMode.LEFT), (k, v) => swiss.put(k, v))
    assertEquals(Locale.forLanguageTag("fr-CH"), FlatFile.readFormat("Integer", new DataMap(swiss, None)).asInstanceOf[IntegerFormat.IntegerPatternImpl].locale)
  }
}

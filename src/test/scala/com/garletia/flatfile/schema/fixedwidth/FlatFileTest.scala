package com.garletia.flatfile.schema.fixedwidth

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, FileReader, StringReader}
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.file.{Files, Paths}
import java.util.{List => JList, Map => JMap}

import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.lexical.TypeFormatConstants.{FillMode, NumberSign}
import com.garletia.flatfile.lexical.parameter.Mediator
import com.garletia.flatfile.lexical.settings.FlatFileSettingKeys.MISSING_VALUES
import com.garletia.flatfile.schema.SchemaJavaValues.dataKey
import com.garletia.flatfile.schema.fftypes.CopybookFormats.copybookFactories
import com.garletia.flatfile.schema.fftypes.{DecimalFormat, IntegerFormat}
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.yaml.YamlReader
import com.garletia.flatfile.settings.FlatFileSettings
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class FlatFileTest {
  type ValueMap = JMap[String, Object]

  def load(name: String): EdiSchema = new YamlReader().loadYaml(new FileReader("samples/flatfile/" + name), Nil)
  def parserConfig(shortOk: Boolean = false, longOk: Boolean = false, missChar: Int = -1) =
    FlatFileParserConfig(true, true, longOk, shortOk, missChar)
  def writerConfig(missChar: Char = ' ', expected: Boolean = false, fillDepending: Boolean = false, cs: Charset = ISO_8859_1, trimOut: Boolean = false) =
    FlatFileWriterConfig(true, cs, "\n", missChar, trimOut, false, fillDepending, expected)
  def in(bytes: Array[Byte]) = new ByteArrayInputStream(bytes)
  def in(text: String) = new ByteArrayInputStream(text.getBytes(ISO_8859_1))
  def data(result: JMap[String, Any]): ValueMap = result.get(dataKey).asInstanceOf[ValueMap]
  def list(v: Any): JList[ValueMap] = v.asInstanceOf[JList[ValueMap]]
  def writeSegments(seg: Segment, config: FlatFileWriterConfig, maps: ValueMap*): Try[Array[Byte]] = {
    val out = new ByteArrayOutputStream
    val root = new java.util.HashMap[String, Object]
    root.put(dataKey, java.util.Arrays.asList(maps: _*))
    new FlatFileSegmentWriter(out, seg, config).write(root).map(_ => out.toByteArray)
  }
  def comp(name: String, code: String, length: Int, count: Int = 1, control: Option[String] = None, opts: Map[String, Object] = Map()) = {
    val format = copybookFactories(code).readFormat(length, new java.util.HashMap[String, Object](scala.collection.JavaConverters.mapAsJavaMap(opts)))
    FixedElementComponent(Element("", name, format), None, name, 0, OptionalUsage, count, None, false, control)
  }

  @Test def fixedWidthRoundTrip(): Unit = {
    val schema = load("orders.esl")
    val text = new String(Files.readAllBytes(Paths.get("samples/flatfile/orders.txt")), ISO_8859_1)
    val struct = schema.structures("ORDERS")
    val result = new FlatFileStructureParser(in(text), ISO_8859_1, struct, parserConfig()).parse().get
    val lines = list(data(result).get("DTL"))
    assertEquals("ACME", data(result).get("HDR").asInstanceOf[ValueMap].get("Sender"))
    assertEquals(new java.math.BigDecimal("-123.40"), lines.get(0).get("Amount"))
    assertEquals(java.util.Arrays.asList("AB", "CD"), lines.get(0).get("Note"))
    assertEquals(Integer.valueOf(2), data(result).get("TRL").asInstanceOf[ValueMap].get("LineCount"))
    val out = new ByteArrayOutputStream
    new FlatFileStructureWriter(out, struct, writerConfig()).write(result.asInstanceOf[ValueMap]).get
    assertEquals(text, out.toString("ISO-8859-1"))

    // the same records by tag with the unordered parser, an unknown record and a blank line skipped
    val unordered = new FlatFileUnorderedParser(in("X123\r\n\n" + text), ISO_8859_1, schema, parserConfig()).parse().get
    assertEquals(2, list(data(unordered).asInstanceOf[ValueMap].get("DTL")).size)
    assertEquals(1, list(data(unordered).asInstanceOf[ValueMap].get("TRL")).size)
  }

  @Test def copybookRoundTrip(): Unit = {
    val segment = load("customer.esl").segments("CUSTOMER")
    val ebcdic = Charset.forName("IBM037")
    val bytes = "C00001ACME CORP   000012J".getBytes(ebcdic) ++ Array[Byte](0x00, 0x12, 0x34, 0x5C) ++
      "C00002ZENITH LTD  000100{".getBytes(ebcdic) ++ Array[Byte](0x00, 0x00, 0x01, 0x0D)
    val result = new FlatFileSegmentParser(in(bytes), ebcdic, segment, FlatFileParserConfig(true, false, false, false, -1)).parse().get
    val records = list(result.get(dataKey))
    assertEquals("ACME CORP", records.get(0).get("CustomerName"))
    assertEquals(new java.math.BigDecimal("-1.21"), records.get(0).get("Balance"))
    assertEquals(new java.math.BigDecimal("123.45"), records.get(0).get("CreditLimit"))
    assertEquals(new java.math.BigDecimal("10.00"), records.get(1).get("Balance"))
    assertEquals(new java.math.BigDecimal("-0.10"), records.get(1).get("CreditLimit"))
    val out = new ByteArrayOutputStream
    new FlatFileSegmentWriter(out, segment, FlatFileWriterConfig(true, ebcdic, "", ' ', false, false, false))
      .write(result.asInstanceOf[ValueMap]).get
    assertArrayEquals(bytes, out.toByteArray)
  }

  @Test def recordLengths(): Unit = {
    val struct = load("orders.esl").structures("ORDERS")
    def parse(text: String, config: FlatFileParserConfig) =
      new FlatFileStructureParser(in(text), ISO_8859_1, struct, config).parse()
    val short = "HACME      2024\nT00000\n"
    val long = "HACME      20240131XX\nT00000\n"
    assertTrue(parse(short, parserConfig()).isFailure)
    assertEquals(Integer.valueOf(2024), data(parse(short, parserConfig(shortOk = true)).get).get("HDR").asInstanceOf[ValueMap].get("FileDate"))
    assertTrue(parse(long, parserConfig()).isFailure)
    assertTrue(parse(long, parserConfig(longOk = true)).isSuccess)
  }

  @Test def dependingOnCount(): Unit = {
    val seg = Segment("REC", "REC", "", List(comp("Count", "String", 1), comp("Item", "String", 2, 3, Some("Count"))), Nil)
    val result = new FlatFileSegmentParser(in("2AABB\n"), ISO_8859_1, seg, parserConfig()).parse().get
    val rec = list(result.get(dataKey)).get(0)
    assertEquals(java.util.Arrays.asList("AA", "BB"), rec.get("Item"))
    assertEquals("2AABB\n", new String(writeSegments(seg, writerConfig(), rec).get, ISO_8859_1))
    assertEquals("2AABB  \n", new String(writeSegments(seg, writerConfig(fillDepending = true), rec).get, ISO_8859_1))
    rec.put("Count", "3")
    assertTrue(writeSegments(seg, writerConfig(), rec).isFailure)
  }

  @Test def dependingOnCountZeroWritesNoRepetition(): Unit = {
    val segment = new YamlReader().loadYaml(new StringReader(
      """form: COPYBOOK
        |id: ACCOUNT
        |values:
        |- { name: HoldCount, type: Zoned, length: 1, format: { sign: ALWAYS_RIGHT } }
        |- name: Holds
        |  count: 3
        |  controlVal: HoldCount
        |  values:
        |  - { name: HoldCode, type: String, length: 2 }
        |  - { name: HoldAmt, type: Packed, length: 3, format: { implicit: 2, sign: OPTIONAL } }
        |""".stripMargin), Nil).segments("ACCOUNT")
    val bytes = "A".getBytes(ISO_8859_1) ++ "X1".getBytes(ISO_8859_1) ++ Array[Byte](0x00, 0x12, 0x3C) ++ "{".getBytes(ISO_8859_1)
    val records = new FlatFileSegmentParser(in(bytes), ISO_8859_1, segment, FlatFileParserConfig(true, false, false, false, -1)).parse().get
    assertFalse(list(records.get(dataKey)).get(1).containsKey("Holds"))
    val out = new ByteArrayOutputStream
    new FlatFileSegmentWriter(out, segment, FlatFileWriterConfig(true, ISO_8859_1, "", ' ', false, false, false))
      .write(records.asInstanceOf[ValueMap]).get
    assertArrayEquals(bytes, out.toByteArray)
  }

  def fixed(name: String, format: TypeFormat) = FixedElementComponent(Element("", name, format), None, name, 0, OptionalUsage, 1, None, false, None)

  @Test def trimOut(): Unit = {
    val seg = Segment("REC", "REC", "", List(comp("S", "String", 3), fixed("N", IntegerFormat(2, NumberSign.UNSIGNED))), Nil)
    val rec = new java.util.HashMap[String, Object]
    rec.put("S", "ABCDE")
    rec.put("N", Integer.valueOf(12345))
    assertTrue(writeSegments(seg, writerConfig(), rec).isFailure)
    assertEquals("ABC45\n", new String(writeSegments(seg, writerConfig(trimOut = true), rec).get, ISO_8859_1))
  }

  @Test def signAndDecimalMarkTakeColumnsOfTheWidth(): Unit = {
    val seg = Segment("REC", "REC", "", List(fixed("I", IntegerFormat(5, NumberSign.ALWAYS_LEFT)),
      fixed("D", DecimalFormat(6, NumberSign.OPTIONAL, FillMode.ZEROES))), Nil)
    val rec = new java.util.HashMap[String, Object]
    rec.put("I", Integer.valueOf(-42))
    rec.put("D", new java.math.BigDecimal("-12.5"))
    val text = new String(writeSegments(seg, writerConfig(), rec).get, ISO_8859_1)
    assertEquals("-0042-012.5\n", text)
    assertEquals(rec, list(new FlatFileSegmentParser(in(text), ISO_8859_1, seg, parserConfig()).parse().get.get(dataKey)).get(0))
  }

  @Test def missingValues(): Unit = {
    val packed = comp("P", "Packed", 2)
    val seg = Segment("REC", "REC", "", List(comp("S", "String", 3), comp("Z", "Zoned", 3,
      opts = Map("sign" -> "ALWAYS_RIGHT", "implicit" -> Integer.valueOf(2))), packed), Nil)
    def missing(config: FlatFileWriterConfig) =
      writeSegments(seg, config, new java.util.HashMap[String, Object]).map(new String(_, ISO_8859_1))
    assertEquals("   00{\u0000\u000f\n", missing(writerConfig('0')).get)
    assertEquals(new java.math.BigDecimal("0.00"), list(new FlatFileSegmentParser(in(missing(writerConfig('0')).get), ISO_8859_1, seg,
      parserConfig()).parse().get.get(dataKey)).get(0).get("Z"))
    assertEquals("******\u0000\u000f\n", missing(writerConfig('*')).get)
    assertEquals("        \n", missing(writerConfig(' ', expected = true)).get)
    assertEquals("   000  \n", missing(writerConfig('0', expected = true)).get)
    assertEquals("\u0000" * 8 + "\n", missing(writerConfig('\u0000', expected = true)).get)
    assertTrue(missing(writerConfig('\uFFFF', expected = true)).isFailure)
    val binaryOnly = Segment("BIN", "BIN", "", List(packed), Nil)
    assertArrayEquals(Array[Byte](-1, -1, '\n'), writeSegments(binaryOnly, writerConfig('\uFFFF', expected = true),
      new java.util.HashMap[String, Object]).get)
    assertTrue(Try(writerConfig('x', expected = true)).isFailure)
  }

  @Test def missingValuesSetting(): Unit = {
    val zoned = copybookFactories("Zoned").readFormat(5, null)
    val seg = Segment("REC", "REC", "", List(comp("Z", "String", 5)), Nil)
    val writer = new FlatFileSegmentWriter(new ByteArrayOutputStream, seg, writerConfig('*'))
    val parser = new FlatFileSegmentParser(in(""), ISO_8859_1, seg, parserConfig(missChar = '#'))
    def fill(format: TypeFormat) = format.asInstanceOf[Mediator].getFillChar
    val settings = new FlatFileSettings
    assertEquals('*', fill(settings.fixWriterParamValue(MISSING_VALUES, zoned.asInstanceOf[Mediator], writer)))
    assertEquals('#', fill(settings.fixReaderParamValue(MISSING_VALUES, zoned.asInstanceOf[Mediator], parser)))
  }
}

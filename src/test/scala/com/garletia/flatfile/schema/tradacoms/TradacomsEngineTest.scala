/*
 * Runs TRADACOMS files through the parser and writer with the ORDERS schema. message wraps body
 * segments in MHD and MTR, and file wraps messages between the fixed STX and an END carrying the
 * message count. orders builds a file of header, one ORDERS message with the given body, and
 * trailer. parse returns a Try of the root map, with errors listed under errorListKey, and write
 * returns a Try of the written text. The tests cover round trip, repeated groups, dropped
 * segments, fatal missing segments, element errors, file checks, variants and writer checks.
 */
package com.garletia.flatfile.schema.tradacoms

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, PrintStream}
import java.nio.file.Files
import java.util.{List => JList, Map => JMap}

import com.garletia.flatfile.lexical.EdiConstants
import com.garletia.flatfile.schema.SchemaJavaValues
import com.garletia.flatfile.schema.model.EdiSchema
import com.garletia.flatfile.schema.test.TestTradacomsDocument
import com.garletia.flatfile.schema.tools.{DocumentTest, DocumentTestTradacoms}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** TRADACOMS end to end, and the structure engine's rules as the TRADACOMS parser reports them. */
class TradacomsEngineTest {
  val schema = DocumentTest.loadSchema("samples/tradacoms/ORDERS9/ORDERS.esl", TradacomsFormConverter)
  val sample = DocumentTest.readAsString("samples/tradacoms/orders.edi")
  val stx = "STX=ANA:1+5000000000001:S+5000000000002:B+240115:093000+REF001'"
  val header = "MHD=1+ORDHDR:9'TYP=0430'SDT=5000000000001'MTR=4'"
  val trailer = "MHD=3+ORDTLR:9'OFT=1'MTR=3'"

  /**
   * MTR counts the body plus MHD and MTR: message(2, "ORDERS:9", "OTR=1") gives
   * MHD=2+ORDERS:9'OTR=1'MTR=3'.
   */
  def message(ref: Int, typ: String, body: String*) = s"MHD=$ref+$typ'" + body.map(_ + "'").mkString + s"MTR=${body.size + 2}'"
  /**
   * END carries the number of messages, which is 3 for any orders file.
   */
  def file(msgs: String*) = stx + msgs.mkString + s"END=${msgs.size}'"
  def orders(body: String*) = file(header, message(2, "ORDERS:9", body: _*), trailer)

  def parse(text: String, sch: EdiSchema = schema) = TradacomsSchemaParser(new ByteArrayInputStream(text.getBytes("ASCII")),
    EdiConstants.ASCII_CHARSET, new DefaultTradacomsEnvelopeHandler(sch), TradacomsParserConfig(false, false, false, false)).parse

  def write(root: JMap[String, Object], enforce: Boolean, sch: EdiSchema = schema) = {
    val out = new ByteArrayOutputStream
    // The output buffer is read only when write succeeds; a failure stays in the Try.
    TradacomsSchemaWriter(out, sch, TradacomsWriterConfig(enforce, "", EdiConstants.ASCII_CHARSET)).write(root).map(_ => out.toString)
  }

  def errors(root: JMap[String, Object]) =
    // Only the error texts are compared, not where the errors occurred.
    root.get(SchemaJavaValues.errorListKey).asInstanceOf[JList[TradacomsError]].asScala.map(_.errorText).toList

  def ordersMessage(root: JMap[String, Object]) =
    // The file map sits under ORDERS in the root and the message list under ORDERS in the file;
    // the first message is taken.
    root.get("ORDERS").asInstanceOf[JMap[String, Object]].get("ORDERS").asInstanceOf[JList[JMap[String, Object]]].get(0)

  @Test def roundTrip(): Unit = {
    val test = new DocumentTestTradacoms(schema)
    val map = test.parse(new ByteArrayInputStream(sample.getBytes("ASCII")))
    // Line breaks are removed from both texts before they are compared.
    assertEquals(DocumentTest.stripLineBreaks(sample), DocumentTest.stripLineBreaks(test.printDoc(map)))
  }

  @Test def groupsRepeatAndEnd(): Unit = {
    val root = parse(sample).get
    val lines = ordersMessage(root).get("OLD").asInstanceOf[JList[JMap[String, Object]]].asScala
    // The sample has two OLD lines: the first has one DNA and the second none, where a missing key
    // counts as 0.
    assertEquals(List(1, 0), lines.map(l => Option(l.get("DNA")).map(_.asInstanceOf[JList[_]].size).getOrElse(0)))
    assertEquals("2", ordersMessage(root).get("OTR").asInstanceOf[JMap[String, Object]].get("OTR01").toString)
  }

  @Test def unknownAndRepeatedSegmentsDropped(): Unit = {
    val root = parse(orders("CLO=5000000000002", "OLD=1+5000000000101+1", "XYZ=1",
      "DNA=1+A", "DNA=1+B", "DNA=1+C", "DNA=1+D", "OTR=1")).get
    // Only the unknown XYZ is reported; of the four DNA segments, three are kept.
    assertEquals(List("unknown segment"), errors(root))
    val line = ordersMessage(root).get("OLD").asInstanceOf[JList[JMap[String, Object]]].get(0)
    assertEquals(3, line.get("DNA").asInstanceOf[JList[_]].size)
  }

  @Test def missingAndOutOfOrderSegments(): Unit = {
    val root = parse(orders("OLD=1+5000000000101+1", "CLO=5000000000002")).get
    // CLO is required before OLD. Putting OLD first reports CLO missing, then the late CLO as out
    // of order, and then the missing OTR.
    assertEquals(List("required segment missing", "segment out of order", "required segment missing"), errors(root))
    // a missing required segment is fatal: only the STX values and the errors are returned
    assertFalse(root.containsKey(SchemaJavaValues.structureId))
  }

  @Test def programPrintsErrorsAfterFatalError(): Unit = {
    val file = File.createTempFile("orders", ".edi")
    file.deleteOnExit()
    Files.write(file.toPath, orders("OLD=1+5000000000101+1").getBytes("ASCII"))
    val buffer = new ByteArrayOutputStream
    val out = System.out
    System.setOut(new PrintStream(buffer, true))
    // main takes the schema path and the file path. Standard output is redirected into the buffer
    // and restored in finally, even if main throws.
    try TestTradacomsDocument.main(Array("samples/tradacoms/ORDERS9/ORDERS.esl", file.getPath)) finally System.setOut(out)
    // CLO and OTR are missing; nothing is written back or compared
    assertEquals(List(6, 7).map(n => s"fatal error at segment $n: required segment missing"), buffer.toString.split("\\R").toList)
  }

  @Test def elementErrorsListed(): Unit = {
    // a value that is no number, and a missing STX value before the first message, are listed
    assertEquals(List("invalid character 'X' in int value"), errors(parse(orders("CLO=5000000000002", "OLD=1+5000000000101+1X", "OTR=1")).get))
    // Emptying the STX value after ANA:1+ gives a missing required field error, and parsing still
    // returns a map.
    assertEquals(List("missing required field"), errors(parse(sample.replace("STX=ANA:1+5000000000001:SUPPLIER", "STX=ANA:1+")).get))
  }

  @Test def fileChecks(): Unit = {
    def failure(text: String) = parse(text).failed.get.getMessage
    // These fail the whole parse: a message without the ORDHDR header is out of order, ORDHDR:8
    // does not match the schema version, and MTR=5 disagrees with the four segments of the
    // message.
    assertTrue(failure(file(message(1, "ORDERS:9", "CLO=1", "OLD=1+2+3", "OTR=1"))).contains("out of order"))
    assertTrue(failure(file(message(1, "ORDHDR:8", "TYP=0430", "SDT=1")))contains("doesn't match schema"))
    assertTrue(failure(file("MHD=1+ORDHDR:9'TYP=0430'SDT=1'MTR=5'")).contains("Number of segments"))
  }

  @Test def variantsByCodeValue(): Unit = {
    val sch = DocumentTest.loadSchema("src/test/resources/tradacoms/variants.esl", TradacomsFormConverter)
    // The NAD code selects the variant: SU maps to NAD_SU, and each BY maps to NAD_BY inside the
    // repeating BYG group. MTR=6 counts MHD, the four body segments and MTR.
    val doc = stx + "MHD=1+NADMSG:9'NAD=SU+SUPP'NAD=BY+BUY1'TXT=hello'NAD=BY+BUY2'MTR=6'END=1'"
    val msg = parse(doc, sch).get.get("NADFIL").asInstanceOf[JMap[String, Object]].get("NADMSG").asInstanceOf[JMap[String, Object]]
    assertEquals("SUPP", msg.get("NAD_SU").asInstanceOf[JMap[String, Object]].get("NAD_SU02"))
    val buyers = msg.get("BYG").asInstanceOf[JList[JMap[String, Object]]].asScala
    assertEquals(List("BUY1", "BUY2"), buyers.map(_.get("NAD_BY").asInstanceOf[JMap[String, Object]].get("NAD_BY02")))
    // Written back with enforcement on, the parsed map gives exactly the input text.
    assertEquals(doc, write(parse(doc, sch).get, true, sch).get)
  }

  @Test def writerReportsMissingAndSurplusValues(): Unit = {
    val root = parse(sample).get
    ordersMessage(root).remove("OTR")
    // With enforcement on, the missing OTR fails the write; with it off, the message is written
    // without OTR.
    assertTrue(write(root, true).failed.get.getMessage.contains("missing required value 'OTR'"))
    assertFalse(write(root, false).get.contains("OTR="))
    val line = ordersMessage(root).get("OLD").asInstanceOf[JList[JMap[String, Object]]].get(0)
    val dna = line.get("DNA").asInstanceOf[JList[Object]]
    (1 to 3).foreach(_ => dna.add(dna.get(0)))
    assertTrue(write(root, false).failed.get.getMessage.contains("too many repetitions of 'DNA'"))
  }
}

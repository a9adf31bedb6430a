/*
 * Checks EDIFACT interchange parsing, printing and writing against the ORDERS sample schema,
 * mostly through the CONTRL acknowledgment the parser generates. Text comes from the message and
 * interchange helpers and is parsed through the DocumentTestEdifact wrapper. Results are inspected
 * by walking the returned Java maps with map, maps, contrl and orders. Several tests alter a valid
 * interchange by string replacement, so they depend on the exact text the helpers produce, such as
 * the UNT count.
 */
package com.garletia.flatfile.schema.edifact

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.util

import com.garletia.flatfile.lexical.edifact.error.{EdifactError => BuiltError}
import com.garletia.flatfile.schema.SchemaJavaValues._
import com.garletia.flatfile.schema.edifacttools.{DecodeContrl, DefaultEdifactEnvelopeHandler, DefaultEdifactNumberProvider, DocumentTestEdifact}
import com.garletia.flatfile.schema.tools.DocumentTest
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class EdifactInterchangeParserTest {
  type VM = util.Map[String, Object]
  val schema = DocumentTest.loadSchema("samples/edifact-orders.esl", EdifactFormConverter)
  val test = new DocumentTestEdifact(schema)

  val body = "BGM+220+PO1+9'DTM+137:20261215:102'LIN+1++4000862141404:EN'QTY+21:10'UNS+S'"
  /**
   * The UNT count is the number of segment terminators in the text plus two for UNH and UNT
   * themselves; the default body has five, giving the UNT+7 that other tests search for and
   * replace.
   */
  def message(ref: String, text: String = body) = s"UNH+$ref+ORDERS:D:96A:UN'$text" +
    s"UNT+${text.count(_ == '\'') + 2}+$ref'"
  def interchange(content: String, count: Int = 1) =
    s"UNB+UNOC:3+SENDER1:14+RECEIVER1:14+261215:1000+REF1'${content}UNZ+$count+REF1'"

  def parse(text: String): VM = test.parse(new ByteArrayInputStream(text.getBytes(ISO_8859_1)))
  def map(value: Object): VM = value.asInstanceOf[VM]
  def maps(value: Object): List[VM] = value.asInstanceOf[util.List[VM]].asScala.toList
  /**
   * Takes the first generated acknowledgment and, from its messages map, whichever version entry
   * the iterator yields first, then the heading of the first CONTRL message; it throws if none was
   * generated.
   */
  def contrl(root: VM): VM = map(maps(map(map(maps(root.get(functionalAcksGenerated)).head
    .get(EdifactSchemaDefs.messagesMap)).values.iterator.next).get("CONTRL")).head.get(structureHeading))
  def orders(root: VM): List[VM] = maps(map(map(root.get(EdifactSchemaDefs.messagesMap)).get("D96A")).get("ORDERS"))

  @Test def roundTripWithGroup(): Unit = {
    val text = interchange("UNG+ORDERS+APP1+APP2+261215:1000+G1+UN+D:96A'" + message("1") + message("2") +
      "UNE+2+G1'")
    val root = parse(text)
    assertNull(root.get(errorListKey))
    assertEquals(2, orders(root).size)
    test.prepareOutput(root)
    assertEquals(text, test.printDoc(root))
    val uci = map(contrl(root).get("UCI"))
    assertEquals("7", uci.get("UCI04"))
    assertEquals(List("7", "7"), maps(contrl(root).get("SG1")).map(sg => map(sg.get("UCM")).get("UCM03")))
  }

  @Test def rejectedMessage(): Unit = {
    // DTM (mandatory) missing, BGM 1225 value not in its code set
    // and a second message with a wrong segment count
    val root = parse(interchange(message("1", "BGM+220+PO1+7'LIN+1++4000862141404:EN'") +
      message("2").replace("UNT+7", "UNT+9"), 2))
    // Neither message reaches the messages map, so the outcome is read from the CONTRL and the
    // error list instead.
    assertNull(root.get(EdifactSchemaDefs.messagesMap))
    assertEquals(List("4", "29", "UNT"), List("UCM03", "UCM04", "UCM05").map(map(maps(contrl(root).get("SG1"))(1).get("UCM")).get))
    val sg1 = maps(contrl(root).get("SG1")).head
    assertEquals("4", map(sg1.get("UCM")).get("UCM03"))
    val sg2 = maps(sg1.get("SG2"))
    def ucs(i: Int) = map(sg2(i).get("UCS"))
    // UCS01 is an Integer segment position counting UNH as 1, so BGM is 2; its code-set error is
    // carried by the UCD below, not by UCS02.
    assertEquals(List(2, null), List(ucs(0).get("UCS01"), ucs(0).get("UCS02")))
    assertEquals(List(Map("UCD01" -> "12", "UCD0201" -> 3)), maps(sg2.head.get("UCD")).map(_.asScala.toMap))
    // Position 3 is where the missing DTM belongs, flagged with code 13 on the segment itself.
    assertEquals(List(3, "13"), List(ucs(1).get("UCS01"), ucs(1).get("UCS02")))
    val errors = root.get(errorListKey).asInstanceOf[util.List[BuiltError]].asScala.toList
    assertEquals(List("12", "13", "29"), errors.map(_.getErrorCode))
    assertTrue(errors.head.getErrorDetails, errors.head.getErrorDetails.startsWith("Value 7 invalid BGM03: Message function code at segment 2"))
    assertTrue(DecodeContrl.decode(maps(root.get(functionalAcksGenerated)).head).contains("Message 1 (ORDERS): 4"))
  }

  @Test def missingTrailersNamed(): Unit = {
    def uci(text: String) = List("UCI05", "UCI06").map(map(contrl(parse(text)).get("UCI")).get)
    assertEquals(List("13", "UNZ"), uci(interchange(message("1")).replace("UNZ+1+REF1'", "")))
    val group = "UNG+ORDERS+APP1+APP2+261215:1000+G1+UN+D:96A'" + message("1")
    assertEquals(List("13", "UNE"), uci(interchange(group)))
    val ucm = map(maps(contrl(parse(interchange(message("1").replace("UNT+7+1'", "")))).get("SG1")).head.get("UCM"))
    assertEquals(List("13", "UNT"), List("UCM04", "UCM05").map(ucm.get))
  }

  @Test def restrictedCharacters(): Unit = {
    val strict = new DocumentTestEdifact(schema, EdifactInterchangeParser.defaultConfig.copy(charFail = false,
      enforceChars = true, substitutionChar = '.'), DocumentTestEdifact.writerConfig)
    // Only the UNB contains UNOC, so this swaps just the syntax level, after which the lowercase o
    // in Po1 is no longer allowed.
    val text = interchange(message("1", body.replace("PO1", "Po1"))).replace("UNOC", "UNOA")
    val root = strict.parse(new ByteArrayInputStream(text.getBytes(ISO_8859_1)))
    // With charFail off, the character is replaced by the substitution character and parsing goes
    // on, leaving error 21 in the list.
    assertEquals("P.1", map(map(orders(root).head.get(structureHeading)).get("0020_BGM")).get("BGM02"))
    assertEquals("21", root.get(errorListKey).asInstanceOf[util.List[BuiltError]].get(0).getErrorCode)
  }

  @Test def rejectedInterchange(): Unit = {
    val handler = new DefaultEdifactEnvelopeHandler(schema, EdifactInterchangeParser.defaultConfig) {
      // An identity error from the UNB hook rejects the interchange, so the acknowledgment carries
      // no per-message SG1.
      override def handleUnb(map: util.Map[String, AnyRef]): Object = EdifactHandlerIdentityParamsError(
        EdifactAcknowledgment.UnknownSender, "unknown sender", IdenParamsErrorLocation.SenderQualifierPartner)
    }
    val text = interchange(message("1"))
    val root = new EdifactInterchangeParser(new ByteArrayInputStream(text.getBytes(ISO_8859_1)), ISO_8859_1, handler)
      .parse().get
    assertNull(root.get(EdifactSchemaDefs.messagesMap))
    val uci = map(contrl(root).get("UCI"))
    assertEquals(List("4", "23", "UNB", 2, 2), List("UCI04", "UCI05", "UCI06", "UCI0701", "UCI0702").map(uci.get))
    assertNull(contrl(root).get("SG1"))
  }

  @Test def writerErrors(): Unit = {
    val root = parse(interchange(message("1")))
    test.prepareOutput(root)
    val config = DocumentTestEdifact.writerConfig
    // Copies the message and its heading one level deep so removing a heading entry leaves root
    // intact; the segment maps inside stay shared.
    def writeError(change: VM => Unit): BuiltError = {
      val msg = orders(root).head
      val heading = new util.HashMap[String, Object](map(msg.get(structureHeading)))
      val copy = new util.HashMap[String, Object](msg)
      copy.put(structureHeading, heading)
      change(heading)
      val single = new util.HashMap[String, Object](root)
      single.put(EdifactSchemaDefs.messagesMap, util.Collections.singletonMap("D96A",
        util.Collections.singletonMap("ORDERS", util.Collections.singletonList(copy))))
      // Validation problems come back as a failed Try holding an EdifactWriteException, and each
      // change must produce exactly one error.
      val result = new EdifactSchemaWriter(new ByteArrayOutputStream, new DefaultEdifactNumberProvider, config).write(single)
      val e = result.failed.get.asInstanceOf[EdifactWriteException]
      assertEquals(1, e.errors.length)
      e.errors.head
    }
    val missing = writeError(_.remove("0030_DTM"))
    assertEquals(List("13", "BGM"), List(missing.getErrorCode, missing.getSegmentTag))
    // changes the parsed BGM itself
    val tooLong = writeError(h => map(h.get("0020_BGM")).put("BGM02", "X" * 36))
    // The message id is the UNH reference, 1; because this edit stays in root, any writeError call
    // added after it would see the long BGM02.
    assertEquals(List("39", "BGM", "1"), List(tooLong.getErrorCode, tooLong.getSegmentTag, tooLong.getMessageId))
  }
}

/*
 * Tests HL7 parsing, writing and acknowledgment building against the ADT_A01 schema from
 * samples/hl7. The companion object loads that schema once and gives helpers that read a sample as
 * US-ASCII text, turn text into a stream, and reach into the parsed root: message follows the data
 * key down to ADT_A01, and ack and ackCodes read the ACK map the parse builds beside it. Each test
 * parses an edited copy of adt_a01_1.hl7. It then checks the resulting map, the acknowledgment
 * codes, or the text written back from the map.
 */
package com.garletia.flatfile.schema.hl7

import java.io.{ByteArrayInputStream, FileReader}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.util

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.Test

import com.garletia.flatfile.lexical.EdiConstants
import com.garletia.flatfile.schema.SchemaJavaDefs._
import com.garletia.flatfile.schema.SchemaJavaValues
import com.garletia.flatfile.schema.hl7generic.VariesFormat
import com.garletia.flatfile.schema.hl7tools.{DefaultHL7EnvelopeHandler, DocumentTestHL7}
import com.garletia.flatfile.schema.model.EdiSchema
import com.garletia.flatfile.schema.tools.DecodeHL7ACK
import com.garletia.flatfile.schema.yaml.YamlReader

object HL7SchemaParserTest {
  /**
   * The schema is lazy, so the YAML is read once, on first use, and the same schema object serves
   * every test in the class.
   */
  lazy val schema: EdiSchema =
    new YamlReader(converter = HL7FormConverter).loadYaml(new FileReader("samples/hl7/adt_a01.esl"), List("samples/hl7"))
  /**
   * US-ASCII is used both here and in stream, so the expected strings built from the sample
   * compare character for character with what the writer prints.
   */
  def sample(name: String): String = new String(Files.readAllBytes(Paths.get("samples/hl7", name)), StandardCharsets.US_ASCII)
  def stream(text: String) = new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII))
  def message(root: ValueMap): ValueMap = getRequiredValueMap("ADT_A01", getRequiredValueMap(SchemaJavaValues.dataKey, root))
  def ack(root: ValueMap): ValueMap = getRequiredValueMap("ACK", root)
  /** MSA-01 and the HL7 error codes (ERR-03) of a generated 2.5 acknowledgment. */
  def ackCodes(root: ValueMap): (String, List[String]) = {
    // The ERR group is optional, so when the ACK has no 04_ERR list, Option over null gives Nil
    // and a clean parse yields ("AA", Nil). Each error's code is taken from component CWE-01 of
    // its ERR-03 field.
    val errs = Option(ack(root).get("04_ERR").asInstanceOf[util.List[ValueMap]]).map(_.toArray.toList).getOrElse(Nil)
    (getRequiredString("MSA-01", getRequiredValueMap("03_MSA", ack(root))),
      errs.map(e => getRequiredString("CWE-01", getRequiredValueMap("ERR-03", e.asInstanceOf[ValueMap]))))
  }
}

class HL7SchemaParserTest {
  import HL7SchemaParserTest._

  @Test def parseWriteRoundTripWithAck(): Unit = {
    val test = DocumentTestHL7(schema, "ADT_A01")
    val text = sample("adt_a01_1.hl7")
    val root = test.parse(stream(text))
    // The delimiters found in MSH are stored on the root: field separator |, then component ^,
    // repetition ~, escape \ and subcomponent &.
    assertEquals("|^~\\&", root.get(SchemaJavaValues.delimiterCharacters))
    val pid = getRequiredValueMap("03_PID", message(root))
    val ids = getRequiredMapList("PID-03", pid)
    // PID-03 is parsed as a list of CX repetitions; the first one's CX-04 is itself a composite
    // whose HD-02 holds 1.2.3.
    assertEquals("1.2.3", getRequiredString("HD-02", getRequiredValueMap("CX-04", ids.get(0))))
    // PID-13 appears twice in the sample, so the parser keeps both repetitions as a list of size
    // 2.
    assertEquals(2, getRequiredList("PID-13", pid).size)
    assertEquals(("AA", Nil), ackCodes(root))
    // the writer sets MSH-10 from its number provider and ends segments with CR
    assertEquals(text.replace("MSG00001", "1").replace('\n', '\r'), test.printDoc(root))
    val ackText = test.printAck(root)
    // The acknowledgment is addressed back to ADMIT, the sender of the parsed message. It takes
    // control id 1 from the number provider, and MSA-02 echoes the original id MSG00001. The text
    // is passed as the assertion message, so a failure shows it.
    assertTrue(ackText, ackText.startsWith("MSH|^~\\&|LAB|GENERAL|ADMIT|GENERAL^1.2.3^ISO|20240101120000||ACK^A01|1|P|2.5\rMSA|AA|MSG00001\r"))
    // The decoder reads the ACK map against the 2.5 ACK structure and renders it as readable text,
    // including the accept code and its meaning.
    val decoded = DecodeHL7ACK.decode(ack(root), DocumentTestHL7.msg25ACK)
    assertTrue(decoded, decoded.contains("Message MSG00001 acknowledged with code AA (Application Accept)"))
  }

  @Test def variesWritesAnEmptyListAsNothing(): Unit = {
    val out = new java.io.ByteArrayOutputStream
    val writer = new HL7Writer(out, StandardCharsets.US_ASCII, "|^~\\&", -1)
    // Writing an empty list through a varies-typed value must produce no characters at all, not
    // even a separator.
    new VariesFormat(0, 99).write(new util.ArrayList[Object], writer)
    writer.close()
    assertEquals("", out.toString("US-ASCII"))
  }

  @Test def ackCodesForErrors(): Unit = {
    val text = sample("adt_a01_1.hl7")
    // unknown segment, not fatal: application error
    val lenient = DocumentTestHL7(schema, "ADT_A01", HL7ParserConfig(true, true, true, false, true, true, true, true, -1,
      java.util.regex.Pattern.compile(""), DocumentTestHL7.msg25ACK, HL7SchemaDefs.mshSegment(schema.structures("ADT_A01")),
      Array(), Array()))
    // A ZZZ segment is inserted before PV1, which the schema does not define.
    val unknown = lenient.parse(stream(text.replace("PV1|", "ZZZ|x\nPV1|")))
    // With the lenient config, the unknown segment is only an application error: code AE with
    // error code 100, and the error recorded in the root's error list is not fatal.
    assertEquals(("AE", List("100")), ackCodes(unknown))
    assertFalse(getRequiredList(SchemaJavaValues.errorListKey, unknown).get(0).asInstanceOf[HL7Error].fatal)
    // missing required value (patient name), fatal: application reject
    val missing = DocumentTestHL7(schema, "ADT_A01").parse(stream(text.replace("Doe^John^A", "")))
    assertEquals(("AR", List("101")), ackCodes(missing))
    val err = getRequiredMapList("04_ERR", ack(missing)).get(0)
    val loc = getRequiredMapList("ERR-02", err).get(0)
    // The error location names segment PID, segment sequence 3 and field position 5. toString lets
    // the check pass whether those values are held as numbers or as text.
    assertEquals(List("PID", "3", "5"), List("ERL-01", "ERL-02", "ERL-03").map(k => loc.get(k).toString))
  }

  @Test def senderMustBeOneOfTheConfigured(): Unit = {
    // The last config array lists the accepted sender identities, here one whose namespace is the
    // given sender. parse returns a Try, so an unknown sender shows up as a failure, not as a
    // thrown exception.
    def parse(sender: String) = new HL7SchemaParser(stream(sample("adt_a01_1.hl7")), null,
      new DefaultHL7EnvelopeHandler(schema.structures("ADT_A01")),
      HL7ParserConfig(false, false, false, false, false, false, false, false, -1, java.util.regex.Pattern.compile(""),
        DocumentTestHL7.msg25ACK, DocumentTestHL7.segMSH25, Array(),
        Array(HL7Identity.HL7IdentityInformation(HL7Identity.HierarchicDesignator(sender, null, null), null)))).parse()
    assertTrue(parse("ADMIT").isSuccess)
    assertTrue(parse("OTHER").failed.get.getMessage.startsWith("Unknown sender"))
  }

  @Test def messageStructureFromMessageType(): Unit = {
    // Only handleMsh has to be supplied; getMessageStructure comes from the trait and is what the
    // test drives.
    val handler = new HL7EnvelopeHandler { def handleMsh(data: util.Map[String, AnyRef]) = null }
    // msh builds an MSH map with one field, whose value is a map of that field's components.
    def msh(key: String, values: (String, AnyRef)*) = util.Collections.singletonMap[String, AnyRef](key, values.toMap.asJava)
    // With the 2.5 MSH layout, MSG-03 names the structure directly, so no event table is needed
    // and null is passed.
    assertEquals(Some("ADT_A01"), handler.getMessageStructure(msh("MSH-09", "MSG-01" -> "ADT", "MSG-03" -> "ADT_A01"),
      null, DocumentTestHL7.segMSH25))
    // 2.2 and 2.3 key the field CM_MSH-09 and its components CM_MSG-nn; no MSG-03: by trigger event, then message code
    val events = util.Collections.singletonMap[String, AnyRef]("A04", util.Collections.singletonMap("ADT", "ADT_A01"))
    // The lookup goes events("A04") and then ("ADT"), which gives ADT_A01.
    assertEquals(Some("ADT_A01"), handler.getMessageStructure(msh("CM_MSH-09", "CM_MSG-01" -> "ADT", "CM_MSG-02" -> "A04"),
      events, DocumentTestHL7.segMSH23))
  }

  @Test def unknownZSegmentKeptAndWrittenBack(): Unit = {
    // The segment pattern Z.* makes segments starting with Z acceptable extensions, so the parse
    // still accepts the message (AA).
    val test = DocumentTestHL7.applyWithSegmentMatch(schema, EdiConstants.ASCII_CHARSET, "Z.*")
    // The inserted ZPI has a repetition, components, an empty field and subcomponents, so the
    // round trip checks that each delimiter kind is written back.
    val text = sample("adt_a01_1.hl7").replace("PV1|", "ZPI|a|b^c~d||e&f\nPV1|")
    val root = test.parse(stream(text))
    assertEquals(("AA", Nil), ackCodes(root))
    val ext = getRequiredMapList(HL7SchemaDefs.extensionSegsKey, message(root)).get(0)
    assertEquals("ZPI", ext.get(HL7SchemaDefs.extensionIdent))
    // The extension keeps the position where ZPI stood in the message, and the final round trip
    // shows it is written back at the same place before PV1.
    assertEquals(4, getRequiredInt(HL7SchemaDefs.extensionPosition, ext))
    assertEquals("a", ext.get("ZPI-01"))
    assertEquals(text.replace("MSG00001", "1").replace('\n', '\r'), test.printDoc(root))
  }
}

/*
 * Checks the conversion of table files into YAML schemas, both end to end and through single
 * helpers. The companion object's out runs ConvertBoth once, and the X12 and HIPAA tests load
 * schemas from that output and parse real interchanges with them. parse wraps the sets in ST/SE,
 * GS/GE and ISA/IEA and runs X12InterchangeParser with the default envelope handler; setMaps and
 * errors pick parts of the result. The other tests build small mutable segments and pass them to
 * parseFreeform, buildAreas, VICSTablesConverter, processImplementationData and
 * createVariantSegments.
 */
package com.garletia.flatfile.schema.convert

import java.io.{BufferedReader, ByteArrayInputStream, File, FileInputStream, InputStreamReader, StringReader}
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.file.Files
import java.util

import scala.collection.JavaConverters._
import scala.io.Source

import com.garletia.flatfile.lexical.x12.X12Constants
import com.garletia.flatfile.lexical.x12.X12Constants.CharacterRestriction
import com.garletia.flatfile.schema.SchemaJavaValues._
import com.garletia.flatfile.schema.convert.HipaaTablesConverter._
import com.garletia.flatfile.schema.model.{DefinedPosition, EdiSchema, OccurrenceRule, Usage, VariantSegment}
import com.garletia.flatfile.schema.model.mutable._
import com.garletia.flatfile.schema.x12.{HIPAAForm, X12AckSchema, X12Acknowledgment, X12FormConverter, X12InterchangeParser, X12ParserConfig, X12SchemaDefs}
import com.garletia.flatfile.schema.x12tools.DefaultX12EnvelopeHandler
import com.garletia.flatfile.schema.yaml.YamlReader
import org.junit.Assert._
import org.junit.Test

import TablesConverterTest.out

class TablesConverterTest {
  type VM = util.Map[String, Object]

  /**
   * The file's own directory is given as the import path, so the definitions it imports are found
   * there.
   */
  def load(file: File): EdiSchema =
    new YamlReader(X12FormConverter).loadYaml(new InputStreamReader(new FileInputStream(file), "UTF-8"), List(file.getParent))

  /**
   * Each set string begins with its three-character ID and a '~'. The SE count is the number of
   * '~' plus 1, which counts the set's segments plus ST and SE. The order set has 9 tildes and 8
   * segments, so SE is 10. Control numbers are i + 1 in four digits.
   */
  def parse(schema: EdiSchema, gs: String, sets: String*): VM = {
    val body = sets.zipWithIndex.map { case (set, i) =>
      f"ST*${set.take(3)}*${i + 1}%04d~${set.drop(4)}SE*${set.count(_ == '~') + 1}*${i + 1}%04d~"
    }.mkString
    // GS08 is the schema's version, so the envelope handler picks this schema for the sets.
    val text = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *201231*1230*^*00501*000000001*0*P*>~" +
      s"GS*$gs*SENDER*RECEIVER*20201231*1230*1*X*${schema.ediVersion.version}~${body}GE*${sets.size}*1~IEA*1*000000001~"
    val config = X12ParserConfig(true, true, true, true, true, false, true, true, true, true, false, false, -1,
      CharacterRestriction.EXTENDED)
    // get fails the test if the parser returns no result.
    new X12InterchangeParser(new ByteArrayInputStream(text.getBytes(ISO_8859_1)), true, ISO_8859_1,
      schema.ediVersion.ediForm, new DefaultX12EnvelopeHandler(schema, config)).parse().get
  }

  /**
   * Follows the transactions map to the schema's version key and then to the list of parsed sets
   * with this ID.
   */
  def setMaps(result: VM, schema: EdiSchema, id: String): List[VM] = {
    val versions = result.get(X12SchemaDefs.transactionsMap).asInstanceOf[VM]
    val version = versions.get(schema.ediVersion.ediForm.versionKey(schema.ediVersion.version)).asInstanceOf[VM]
    version.get(id).asInstanceOf[util.List[VM]].asScala.toList
  }

  /**
   * An absent error list counts as zero errors.
   */
  def errors(map: VM) = Option(map.get(errorListKey).asInstanceOf[util.List[_]]).fold(0)(_.size)

  @Test def convertBothWritesSchemasThatParse(): Unit = {
    // The file lists each converted version and its sets.
    assertEquals("Version 005010:\n850 \n\nVersion 005010VICS:\n850 \n\nVersion 004010UCS:\n875 \n\n",
      Source.fromFile(new File(out, "x12/versions.txt")).mkString)
    assertEquals("Version 005010X279A1:\n270 \n\n", Source.fromFile(new File(out, "hipaa/versions.txt")).mkString)
    assertTrue(new File(out, "x12/005010VICS/basedefs.esl").isFile)

    val x12 = load(new File(out, "x12/005010/850.esl"))
    val order = "850~BEG*00*SA*PO1**20201231~REF*DP*038~N1*ST*STORE 12~N3*1 MAIN ST~PO1*1*10*EA*9.95~PID*F****WIDGET~" +
      "PO1*2*1*CA~CTT*2~"
    val orders = setMaps(parse(x12, "PO", order), x12, "850")
    assertEquals(1, orders.size)
    assertEquals(0, errors(orders.head))
    // Each PO1 loop entry holds its PO1 segment; PO103 gives the unit code, in order.
    val lines = orders.head.get(structureDetail).asInstanceOf[VM].get("0100_PO1_Loop").asInstanceOf[util.List[VM]]
    assertEquals(List("EA", "CA"), lines.asScala.map(_.get("0100_PO1").asInstanceOf[VM].get("PO103")).toList)

    val hipaa = load(new File(out, "hipaa/005010X279A1/270.esl"))
    // The second HL has HL02 = 1, pointing to the first HL, and HL03 = 21.
    val inquiry = "270~BHT*0022*13*10001234*20201231*1319~HL*1**20*1~NM1*PR*2*ACME HEALTH*****PI*842610001~" +
      "HL*2*1*21*1~NM1*1P*2*BONE CLINIC*****XX*1234567893~REF*SY*123456789~"
    val inquiries = setMaps(parse(hipaa, "HS", inquiry), hipaa, "270")
    assertEquals(1, inquiries.size)
    // The HL segments have ignored usage: read without an unused-segment error.
    assertEquals(0, errors(inquiries.head))
    // The HL variants tell the loops apart by their level codes.
    val receiver = inquiries.head.get(structureDetail).asInstanceOf[VM].get("2000B_Loop").asInstanceOf[util.List[VM]]
      .get(0).get("2100B_Loop").asInstanceOf[VM].get("0500_NM1_InformationReceiverName").asInstanceOf[VM]
    assertEquals("BONE CLINIC", receiver.get("NM103_InformationReceiverLastOrOrganizationName"))
    // HL02, unused in the first HL variant, is required in the one its codes choose: its absence rejects the set.
    val ack = new X12AckSchema(X12Acknowledgment.trans997hipaa)
    // Removing HL02 from the second HL makes the parser generate a functional acknowledgment.
    val acks = parse(hipaa, "HS", inquiry.replace("HL*2*1*21", "HL*2**21")).get(functionalAcksGenerated).asInstanceOf[util.List[VM]]
    val response = ack.maps(acks.get(0).get(structureHeading).asInstanceOf[VM], ack.setLoop).head
    // The set is rejected with "R". The first AK4 of the first segment loop holds 2, the position
    // of HL02, at element 1, component 1.
    assertEquals(List("R", 2), List(ack.setCode(response), ack.value(ack.ak4, ack.maps(ack.maps(response, ack.segLoop).head, ack.ak4).head, 1, 1)))
  }

  @Test def freeformKeepsSyntaxNotesAndMergesPartitions(): Unit = {
    // SEGNTE and COMNTE blocks name an ident with a note type, followed by the note. Only the "N"
    // notes become syntax rules. The ELECOD entries with a sub-number are combined with their
    // parent entry.
    val text = "*SEGNTE\nNM1,1,N\nP0809\n*SEGNTE\nNM1,2,S\nA semantic note.\n*COMNTE\nC040,1,N\nP0304\n" +
      "*ELECOD\n1,1,A\nFirst\n*ELECOD\n1,2,1\nOne\n*ELECOD\n1,2,2\nTwo\n*ELECOD\n2,,X\nPlain\n"
    val (segs, comps, codes) = parseFreeform(new ByteArrayInputStream(text.getBytes(ISO_8859_1)))
    assertEquals(Map("NM1" -> List(SyntaxRule("P", List(8, 9)))), segs)
    assertEquals(Map("C040" -> List(SyntaxRule("P", List(3, 4)))), comps)
    // Sub-entries 1 and 2 of code A become A1 and A2, with the parent's text joined as "First /
    // One".
    assertEquals(Map("A" -> "First", "A1" -> "First / One", "A2" -> "First / Two"), codes("1"))
    assertEquals(Map("X" -> "Plain"), codes("2"))
    // Lengths may be written as expressions or in exponent form: "(1E9)-1" gives 999999999.
    assertEquals(999999999, convertLength("(1E9)-1"))
    assertEquals(1000000, convertLength("1E+06"))
  }

  val an = X12Constants.buildType("AN", 1, 10)

  /**
   * Each code map becomes a mandatory AN element at position i + 1, named E followed by i and
   * identified by the tag followed by i.
   */
  def segment(tag: String, codes: Map[String, String]*): Segment = Segment(tag, tag, tag + " name",
    codes.zipWithIndex.map { case (cs, i) =>
      DelimitedElementComponent(Element("E" + i, "e", an, cs), None, tag + i, i + 1, Usage.MandatoryUsage, 1): SegmentComponent
    }.toBuffer, Nil)

  /**
   * The fields are in the column order buildAreas reads from a table row.
   */
  def row(area: String, seq: String, seg: String, level: Int, loop: String = "", repeat: String = "1") =
    List(area, seq, seg, "M", "1", level.toString, repeat, loop)

  /**
   * In area 1, the level-2 N1 loop between LS and LE becomes a loop wrapper. The wrapper takes its
   * group ID from the loop's first row and its end position from LE. In area 2, PO1 opens PO1_Loop
   * and the level-3 N1 and N3 nest in N1_Loop.
   */
  @Test def loopsNestAndWrap(): Unit = {
    val segs = Seq("BEG", "LS", "LE", "N1", "N3", "PO1").map(t => t -> segment(t)).toMap
    val areas = buildAreas(segs, List(row("1", "0100", "BEG", 1), row("1", "0200", "LS", 1),
      row("1", "0300", "N1", 2, "0300", ">1"), row("1", "0400", "N3", 2), row("1", "0500", "LE", 1),
      row("2", "0100", "PO1", 2, "PO1"), row("2", "0200", "N1", 3, "N1"), row("2", "0300", "N3", 3)))
    val List(beg: ReferenceComponent, wrap: LoopWrapperComponent) = areas("1")
    assertEquals("BEG", beg.segment.tag)
    assertEquals(("0300", "LS", "LE", "0500"), (wrap.groupId, wrap.open.tag, wrap.close.tag, wrap.endPosition.slot))
    assertEquals(List("N1", "N3"), wrap.wrapped.components.map(_.ident))
    assertEquals(0, wrap.wrapped.count)
    val List(po1: GroupComponent) = areas("2")
    val List(_: ReferenceComponent, n1: GroupComponent) = po1.components
    assertEquals(("PO1_Loop", "N1_Loop", List("N1", "N3")), (po1.ident, n1.ident, n1.components.map(_.ident)))
  }

  @Test def vicsUsageTableMarksTheUsedParts(): Unit = {
    val segs = Seq("BEG", "PO1", "PID").map(t => t -> segment(t, Map(), Map())).toMap
    val areas = buildAreas(segs, List(row("1", "0200", "BEG", 1), row("2", "0100", "PO1", 2, "PO1"), row("2", "0500", "PID", 2)))
    val struct = Structure("850", "Purchase Order", Some("PO"), areas.toMap + ("3" -> Nil))
    // Every part is marked unused first, so only the parts the CSV lists come back into use.
    VICSTablesConverter.setSegmentToUnused(struct)
    // "Must use" gives M and "Used" gives O. The quoted "00,SA" cell gives two codes. PID is not
    // listed, so it stays U.
    val csv = "#,note\n1,Heading,,,0200,BEG,Must use,,,,,,\n1,,,,,,Must use,01,,E0,,\"00,SA\",\n1,,,,,,Used,02,,E1,,,\n" +
      "1,Detail,0100,PO1,,,Used,,,,,,\n1,Detail,,,0100,PO1,Must use,,,,,,\n,,,,,,,,,,,,\n"
    VICSTablesConverter.modifyStructure(new BufferedReader(new StringReader(csv)), struct)
    val List(beg: ReferenceComponent) = struct.areas("1")
    val List(loop: GroupComponent) = struct.areas("2")
    assertEquals(List("M", "M", "O"), beg.usage.code :: beg.segment.components.map(_.usage.code).toList)
    def codes(i: Int) = beg.segment.components(i).asInstanceOf[DelimitedElementComponent].element.codeSet.keySet
    assertEquals(Set("00", "SA"), codes(0))
    // an empty code list adds no code
    assertEquals(Set(), codes(1))
    assertEquals(List("O", "M", "U"), loop.usage.code :: loop.components.map(_.usage.code))
  }

  @Test def codeSetsStayAtTheirPosition(): Unit = {
    val seg = segment("REF", Map("A" -> "a", "B" -> "b"))
    // The composite's only subelement is a copy of the first element, so both start with codes A
    // and B.
    val composite = Composite("C040", "c", scala.collection.mutable.Buffer(seg.components(0).copy()), Nil, 0)
    seg.components += DelimitedCompositeComponent(composite, None, "REF2", 2, Usage.MandatoryUsage, 1)
    val areas = buildAreas(Map("REF" -> seg), List(row("2", "0100", "REF", 1), row("2", "0200", "REF", 1)))
    val dir = Files.createTempDirectory("impl")
    // An empty context file gives no extra text to processImplementationData.
    val text = Files.write(dir.resolve("context.txt"), Array[Byte]()).toFile
    def codeRow(comp: String, sub: String, code: String) =
      // Builds one fully quoted CSV row. comp is the position in the segment; sub is the position
      // in C040, or blank for a plain element.
      List("E", "270", "2", "0100", "REF", comp, if (sub.isEmpty) "" else "C040", sub, "E0", code, "", "", "").mkString("\"", "\",\"", "\"\n")
    val detail = Files.write(dir.resolve("condetl.txt"), (codeRow("1", "", "A") + codeRow("2", "1", "B")).getBytes(ISO_8859_1)).toFile
    processImplementationData(detail, text, areas)
    def codes(i: Int) = {
      val s = areas("2")(i).asInstanceOf[ReferenceComponent].segment
      List(s.components(0), s.components(1).asInstanceOf[DelimitedCompositeComponent].composite.components(0))
        .map(_.asInstanceOf[DelimitedElementComponent].element.codeSet.keySet)
    }
    // the codes of position 0100 restrict its own element and subelement, not those of 0200
    assertEquals(List(Set("A"), Set("B")), codes(0))
    // The REF at 0200 keeps both codes in both places.
    assertEquals(List(Set("A", "B"), Set("A", "B")), codes(1))
  }

  /**
   * A segment whose ident differs from its tag, written and read back, must keep that ident as its
   * key.
   */
  @Test def singleSegmentSchemaKeepsItsIdent(): Unit = {
    val seg = segment("N1", Map("ST" -> "Ship To"))
    seg.ident = "N1_ShipTo"
    val version = com.garletia.flatfile.schema.model.EdiSchemaVersion(HIPAAForm, "005010X222A1")
    val schema = EdiSchema(version, Map(), Map(), Map(seg.ident -> seg.build(HIPAAForm)), Map())
    val text = new java.io.StringWriter
    YamlWriterForX12.write(schema, Array(), text, true)
    val back = new YamlReader(X12FormConverter).loadYaml(new StringReader(text.toString), Nil)
    assertEquals(Set("N1_ShipTo"), back.segments.keySet)
  }

  /**
   * A mandatory group holding one mandatory reference to seg at the given slot of area 2.
   */
  def group(id: String, slot: String, seg: Segment) =
    GroupComponent(id, Usage.MandatoryUsage, 1, List(ReferenceComponent(seg, DefinedPosition("2", slot), Usage.MandatoryUsage, 1)), None)

  /**
   * Both HL segments share a tag and have no codes at the first element. The disjoint codes at the
   * second element set the two variants apart.
   */
  @Test def variantsNeedDisjointCodesAtAMandatoryElement(): Unit = {
    val noCodes = Map[String, String]()
    val a = segment("HL", noCodes, Map("20" -> "Source"))
    val b = segment("HL", noCodes, Map("21" -> "Receiver"))
    b.name = "other"
    createVariantSegments(scala.collection.mutable.Map("2" -> List(group("A", "0100", a), group("B", "0200", b))))
    assertTrue(a.variant && b.variant)
    val flags = (a.components ++ b.components).map(_.asInstanceOf[DelimitedElementComponent].variant)
    // Only the second element of each segment is marked as the one that tells the variants apart.
    assertEquals(List(false, true, false, true), flags.toList)
    val built = a.build(HIPAAForm).asInstanceOf[VariantSegment]
    // The built variant is told apart by its element at index 1.
    assertEquals(List(1), built.varValues.map(_._1).toList)

    // Both NM1 segments allow PR, so no element separates them and creation fails.
    val c = segment("NM1", Map("PR" -> "Payer"))
    val d = segment("NM1", Map("PR" -> "Payer", "1P" -> "Provider"))
    d.name = "other"
    try {
      createVariantSegments(scala.collection.mutable.Map("2" -> List(group("A", "0100", c), group("B", "0200", d))))
      fail("overlapping code sets")
    } catch { case e: IllegalStateException => assertTrue(e.getMessage.startsWith("No distinguisher")) }
  }

  @Test def implementationDataNamesRestrictsAndUnuses(): Unit = {
    // This schema is taken from the shared converted output.
    val hipaa = load(new File(out, "hipaa/005010X279A1/270.esl"))
    def seg(id: String) = hipaa.segments(id)
    def codes(id: String, pos: Int) = seg(id).components(pos - 1) match {
      case e: com.garletia.flatfile.schema.model.DelimitedElementComponent => (e.usage.code, e.element.codeSet.keySet)
    }
    // The code sets and names come from the HIPAA implementation data: source and receiver NM1
    // allow different codes.
    assertEquals(("M", Set("2B", "PR")), codes("NM1_InformationSourceName", 1))
    assertEquals(("M", Set("1P", "FA")), codes("NM1_InformationReceiverName", 1))
    // An element marked U has no codes left.
    assertEquals(("U", Set()), codes("NM1_InformationReceiverName", 11))
    assertEquals("Payer Name", seg("NM1_InformationSourceName").components(2).name)
    assertEquals(List(OccurrenceRule.AllOrNoneCode, OccurrenceRule.IfFirstThenAllCode),
      seg("NM1_InformationSourceName").rules.map(_.code))
    // No segment tagged ST is kept in the HIPAA schema's segment map.
    assertFalse(hipaa.segments.values.exists(_.tag == "ST"))
    val x12 = load(new File(out, "x12/005010/850.esl"))
    assertEquals(List(OccurrenceRule.AllOrNoneCode, OccurrenceRule.AllOrNoneCode), x12.composites("C040").rules.map(_.code))
  }
}

/**
 * Holds out, the shared conversion result loaded by several of the tests above.
 */
object TablesConverterTest {
  /** The samples converted once for all tests. */
  lazy val out: File = {
    // The directory is not deleted afterwards. Being lazy, the conversion runs on first access,
    // once per JVM.
    val dir = Files.createTempDirectory("esl").toFile
    ConvertBoth.main(Array("samples/tables", dir.getPath))
    dir
  }
}

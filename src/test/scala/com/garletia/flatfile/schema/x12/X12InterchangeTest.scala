/*
 * Exercises the X12 interchange parser, the schema writer and the acknowledgment generator against
 * an 850 purchase order schema assembled in the class itself. Interchange text comes from string
 * helpers (isa, group, interchange) whose control numbers and segment counts match what the parser
 * checks. That text is parsed into nested Java maps through a DefaultX12EnvelopeHandler, and the
 * maps are read by key through list and sets. Writing back needs attach first, which puts the
 * structure schema onto each parsed set. Generated 997 and 999 acknowledgments are inspected both
 * as maps through X12AckSchema and as decoded text.
 */
package com.garletia.flatfile.schema.x12

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.util

import scala.collection.JavaConverters._
import scala.util.{Failure, Success}

import com.garletia.flatfile.lexical.x12.X12Constants
import com.garletia.flatfile.lexical.x12.X12Constants.CharacterRestriction
import com.garletia.flatfile.schema.SchemaJavaValues._
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.x12tools.{Decode997, DefaultX12EnvelopeHandler, DefaultX12NumberProvider}
import org.junit.Assert._
import org.junit.Test

class X12InterchangeTest {
  type VM = util.Map[String, Object]
  val X = X12Form
  /**
   * Each element tuple is (type, min length, max length, usage), and the tag is prefixed to every
   * tuple and used as both segment id and name. For example, seg("PID", ("ID", 1, 1, M)) yields
   * one mandatory ID element of length 1.
   */
  def seg(tag: String, elems: (String, Int, Int, Usage)*) =
    X12SchemaDefs.segment(tag, tag, X, elems.map { case (t, min, max, u) => (tag, t, min, max, u) }: _*)
  val M = MandatoryUsage
  val O = OptionalUsage
  /**
   * Places segment s at an area and position key, such as area "2", slot "0100"; n is the repeat
   * count, 1 unless given.
   */
  def ref(s: Segment, area: String, slot: String, u: Usage, n: Int = 1) = ReferenceComponent(s, DefinedPosition(area, slot), u, n)
  def sequence(items: List[StructureComponent], g: Option[String] = None) = X.sequence(items, g)
  val beg = seg("BEG", ("ID", 2, 2, M), ("ID", 2, 2, M), ("AN", 1, 22, M), ("AN", 1, 30, O), ("DT", 8, 8, M))
  val po1 = seg("PO1", ("AN", 1, 20, O), ("R", 1, 15, M), ("ID", 2, 2, M), ("R", 1, 17, O))
  val pid = seg("PID", ("ID", 1, 1, M), ("AN", 1, 80, O))
  /**
   * The PO1 loop holds a mandatory PO1 at detail position 0100 and up to 10 PID at 0500. Parsed
   * data keys them as "0100_PO1" and "0500_PID", which is how roundTrip reads them.
   */
  val poLoop = GroupComponent("PO1", O, 0, sequence(List(ref(po1, "2", "0100", M), ref(pid, "2", "0500", O, 10)), Some("PO1")))
  /**
   * Heading is ST, BEG and up to 99 REF; detail is the PO1 loop; summary is optional CTT and
   * mandatory SE. BEG03 is AN 1..22, which the acknowledgment tests overflow.
   */
  val s850 = Structure("850", "Purchase Order", Some("PO"),
    Some(sequence(List(ref(X12SchemaDefs.STSegment, "1", "0100", M), ref(beg, "1", "0200", M),
      ref(seg("REF", ("ID", 2, 3, M), ("AN", 1, 50, O)), "1", "0500", O, 99)))),
    Some(sequence(List(poLoop))),
    Some(sequence(List(ref(seg("CTT", ("N0", 1, 6, M)), "3", "0100", O), ref(X12SchemaDefs.SESegment, "3", "0300", M)))),
    EdiSchemaVersion(X, "005010"))
  /**
   * The 997 and 999 structures sit beside the 850 so that generated acknowledgments can be written
   * and read back with the same schema.
   */
  val schema = new EdiSchema(EdiSchemaVersion(X, "005010")).merge(s850).merge(X12Acknowledgment.trans997x12)
    .merge(X12Acknowledgment.trans999x12)

  /**
   * ack fills ISA14, the acknowledgment-requested flag, and the control number is fixed at
   * 000000001 to match the IEA. ISA11 '^' and ISA16 '>' are why parsing reports "*>^~".
   */
  def isa(ack: String) = s"ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *201231*1230*^*00501*000000001*$ack*P*>~\n"
  /**
   * Sets are numbered 0001, 0002 and so on within the group, and SE counts the body segments plus
   * ST and SE. For example, good splits on "~" into 6 segments, giving SE*8*0001. GE counts the
   * sets and repeats n.
   */
  def group(n: Int, sets: String*) = s"GS*PO*SENDER*RECEIVER*20201231*1230*$n*X*005010~\n" +
    sets.zipWithIndex.map { case (body, i) =>
      val segs = body.split("~").length + 2
      f"ST*850*${i + 1}%04d~\n$body~\nSE*$segs*${i + 1}%04d~\n"
    }.mkString + s"GE*${sets.size}*$n~\n"
  /**
   * The last segment has no terminator because group appends "~\n" after each body.
   */
  val good = "BEG*00*SA*PO123**20201231~\nREF*DP*038~\nPO1*1*10*EA*9.95~\nPID*F*WIDGET~\nPO1*2*1*EA~\nCTT*2"
  def interchange(groups: String*) = isa("1") + groups.mkString + s"IEA*${groups.size}*000000001~\n"

  /**
   * Only ackAll and use999 vary between tests; every other positional setting is fixed here.
   */
  def config(ackAll: Boolean, use999: Boolean) = X12ParserConfig(true, true, true, true, true, false, true, false,
    false, true, ackAll, use999, -1, CharacterRestriction.EXTENDED)

  /**
   * get rethrows a parse failure, so bad input fails the test at this call rather than yielding a
   * partial map.
   */
  def parse(text: String, handler: X12EnvelopeHandler): VM =
    new X12InterchangeParser(new ByteArrayInputStream(text.getBytes(ISO_8859_1)), false, ISO_8859_1, X, handler)
      .parse().get

  /**
   * The delimiters and "\n" ending match what isa and group emit, so roundTrip can compare the
   * written text with the input exactly.
   */
  def writerConfig = X12WriterConfig(true, true, CharacterRestriction.EXTENDED, -1, ISO_8859_1, "*>^~", "\n")

  /**
   * Output is decoded only on success; a Failure such as X12WriteException is passed through
   * unchanged.
   */
  def write(map: VM): scala.util.Try[String] = {
    val os = new ByteArrayOutputStream
    new X12SchemaWriter(os, new DefaultX12NumberProvider, writerConfig, X, false).write(map)
      .map(_ => new String(os.toByteArray, ISO_8859_1))
  }

  /**
   * An absent key gives Nil rather than null, so size and forall work on missing lists.
   */
  def list(key: String, map: VM) = Option(map.get(key).asInstanceOf[util.List[VM]]).fold(List[VM]())(_.asScala.toList)
  /**
   * Follows transactionsMap, then v005010, then the set id; the result is Nil when the version or
   * the id is absent.
   */
  def sets(map: VM, id: String) = Option(map.get(X12SchemaDefs.transactionsMap).asInstanceOf[VM].get("v005010"))
    .map(v => list(id, v.asInstanceOf[VM])).getOrElse(Nil)
  /**
   * The writer needs each set's structure under structureSchema, so parsed sets get it here, by
   * id, before write.
   */
  def attach(result: VM): Unit = for (id <- Seq("850", "997", "999"); set <- sets(result, id))
    set.put(structureSchema, schema.structures(id))

  /**
   * Three 850s in two groups: without ackAll, one 997 per group is generated, two in all, and the
   * TA1 accepts with A/000.
   */
  @Test def roundTrip(): Unit = {
    val text = interchange(group(1, good, good), group(2, good))
    val result = parse(text, new DefaultX12EnvelopeHandler(schema, config(false, false)))
    assertEquals("*>^~", result.get(delimiterCharacters))
    val orders = sets(result, "850")
    assertEquals(3, orders.size)
    assertTrue(orders.forall(_.get(errorListKey) == null))
    val detail = orders.head.get(structureDetail).asInstanceOf[VM]
    assertEquals(2, list("0100_PO1", detail).size)
    assertEquals(List("WIDGET"), list("0500_PID", list("0100_PO1", detail).head).map(_.get("PID02")))
    val ta1 = list(interchangeAcksGenerated, result).head
    assertEquals(List("A", "000"), List(ta1.get("TA104"), ta1.get("TA105")))
    val acks = list(functionalAcksGenerated, result)
    assertEquals(2, acks.size)
    attach(result)
    // Exact equality shows that parse followed by write keeps control numbers, counts and
    // delimiters.
    assertEquals(text, write(result).get)
    // the 997s written and read back are accepted 997s
    val ackRoot = new util.HashMap[String, Object]
    // Builds an outgoing root by hand in the shape parsing yields: transactionsMap, then v005010,
    // then a "997" list, with the generated TA1s under interchangeAcksToSend.
    val versions = new util.HashMap[String, Object]
    versions.put("v005010", Map[String, Object]("997" -> new util.ArrayList[VM](acks.asJava)).asJava)
    ackRoot.put(X12SchemaDefs.transactionsMap, versions)
    // Generated acks carry no structure yet, so the 997 schema is attached here for the writer.
    acks.foreach(_.put(structureSchema, X12Acknowledgment.trans997x12))
    ackRoot.put(interchangeAcksToSend, result.get(interchangeAcksGenerated))
    val ackText = write(ackRoot).get
    // The reply swaps sender and receiver and sets ISA14 to 0. Its TA1 echoes control number
    // 000000001, and its FA group's AK1 names PO group 1.
    assertTrue(ackText, ackText.contains("*RECEIVER       *ZZ*SENDER         *201231*1230*^*00501*000000001*0*P*>~\n" +
      "TA1*000000001*201231*1230*A*000~\nGS*FA*RECEIVER*SENDER*20201231*1230*1*X*005010~\nST*997*0001~\nAK1*PO*1*005010~"))
    val reread = parse(ackText, new DefaultX12EnvelopeHandler(schema, config(false, false)))
    assertEquals(2, sets(reread, "997").size)
    assertEquals("A", list(interchangeAcksReceived, reread).head.get("TA104"))
    assertTrue(sets(reread, "997").forall(_.get(errorListKey) == null))
  }

  /** The set response of the single set of the single group acknowledged. */
  def response(text: String, use999: Boolean, sch: EdiSchema = schema): (X12AckSchema, VM, VM, String) = {
    // With ackAll on, the single set gets its own set response; use999 selects the 999 structure
    // for generation and for reading the result.
    val result = parse(interchange(group(1, text)), new DefaultX12EnvelopeHandler(sch, config(true, use999)))
    val ackSchema = new X12AckSchema(if (use999) X12Acknowledgment.trans999x12 else X12Acknowledgment.trans997x12)
    val ack = list(functionalAcksGenerated, result).head
    val heading = ack.get(structureHeading).asInstanceOf[VM]
    // Takes the first set-response loop of the heading; Decode997 renders the same ack as text
    // with the same ack schema.
    val loop = ackSchema.maps(heading, ackSchema.setLoop).head
    (ackSchema, heading, loop, Decode997.decode(ack, X, ackSchema))
  }

  /**
   * Runs three cases, once for 997 and once for 999, with identical assertions through
   * X12AckSchema.
   */
  @Test def acknowledgments(): Unit = for (use999 <- Seq(false, true)) {
    val (s, heading, accepted, text) = response(good, use999)
    assertEquals("A", s.setCode(accepted))
    assertEquals("A", s.value(s.ak9, s.maps(heading, s.ak9).head, 1))
    assertTrue(text, text.contains("Transaction set 850 number 0001: A (Accepted)"))

    // Dropping BEG rejects the set: AK3 names BEG with code 3, which is decoded as Required
    // Segment Missing.
    val (_, h2, missing, text2) = response(good.replace("BEG*00*SA*PO123**20201231~\n", ""), use999)
    assertEquals("R", s.setCode(missing))
    assertEquals("R", s.value(s.ak9, s.maps(h2, s.ak9).head, 1))
    val note = s.maps(s.maps(missing, s.segLoop).head, s.ak3).head
    assertEquals(List("BEG", "3"), List(s.value(s.ak3, note, 1), s.value(s.ak3, note, 4)))
    assertTrue(text2, text2.contains("Required Segment Missing"))

    // 23 characters overflow BEG03 (AN 1..22). AK3 gives BEG at set position 2 (ST is 1) with code
    // 8, and AK4 gives element 3, code 5 and a copy of the bad value.
    val (_, _, bad, text3) = response(good.replace("PO123", "P" * 23), use999)
    assertEquals("R", s.setCode(bad))
    val segNote = s.maps(bad, s.segLoop).head
    assertEquals(List("BEG", 2, "8"), List(s.value(s.ak3, s.maps(segNote, s.ak3).head, 1),
      s.value(s.ak3, s.maps(segNote, s.ak3).head, 2), s.value(s.ak3, s.maps(segNote, s.ak3).head, 4)))
    val elem = s.maps(segNote, s.ak4).head
    assertEquals(List(3, "5", "P" * 23), List(s.value(s.ak4, elem, 1, 1), s.value(s.ak4, elem, 3), s.value(s.ak4, elem, 4)))
    assertTrue(text3, text3.contains("Element 3: 5 (Data Element Too Long)"))
  }

  /**
   * PO1 is wrapped in an LS/LE pair whose group id "0100" differs from the inner group's "PO1".
   * EACH overflows PO103 (ID 2..2), so the AK3 loop identifier must be "0100".
   */
  @Test def loopIdentifierIsTheLoopWrapperId(): Unit = {
    val wrap = LoopWrapperComponent(seg("LS", ("AN", 1, 4, M)), seg("LE", ("AN", 1, 4, M)), DefinedPosition("2", "0050"),
      DefinedPosition("2", "0900"), O, "0100", poLoop)
    val wrapped = Structure("850", "Purchase Order", Some("PO"), s850.heading, Some(sequence(List(wrap))), s850.summary,
      EdiSchemaVersion(X, "005010"))
    val (s, _, bad, _) = response(good.replace("PO1*1*10*EA", "LS*0100~PO1*1*10*EACH") + "~LE*0100",
      false, new EdiSchema(EdiSchemaVersion(X, "005010")).merge(wrapped))
    val note = s.maps(s.maps(bad, s.segLoop).head, s.ak3).head
    assertEquals(List("PO1", "0100"), List(s.value(s.ak3, note, 1), s.value(s.ak3, note, 3)))
  }

  /**
   * The handleIsa error still yields a TA1 with R and the handler's code although ISA14 is changed
   * to 0. No set and no functional ack come out.
   */
  @Test def rejectedInterchange(): Unit = {
    val handler = new DefaultX12EnvelopeHandler(schema, config(false, false)) {
      override def handleIsa(isa: util.Map[String, Any]): Any =
        X12HandlerInterchangeError(X12Acknowledgment.InterchangeSenderId, "unknown sender")
    }
    val result = parse(interchange(group(1, good)).replace("*1*P*", "*0*P*"), handler)
    val ta1 = list(interchangeAcksGenerated, result).head
    assertEquals(List(1, "R", "006"), List(ta1.get("TA101"), ta1.get("TA104"), ta1.get("TA105")))
    // The TA1's interchange header faces back to the sender, so its ISA06 is the original
    // receiver.
    assertEquals("RECEIVER", ta1.get(interchangeKey).asInstanceOf[VM].get("ISA06"))
    assertTrue(sets(result, "850").isEmpty)
    assertTrue(list(functionalAcksGenerated, result).isEmpty)
    // a group the handler rejects is acknowledged with AK9 R and its code, its sets left out
    val groupHandler = new DefaultX12EnvelopeHandler(schema, config(false, false)) {
      override def handleGs(gs: util.Map[String, Any]): Any =
        if (gs.get("GS06") == 2) X12HandlerGroupError(X12Acknowledgment.NotSupportedGroupVersion, "version") else null
    }
    val result2 = parse(interchange(group(1, good), group(2, good)), groupHandler)
    assertEquals(1, sets(result2, "850").size)
    val s = new X12AckSchema(X12Acknowledgment.trans997x12)
    val ak9s = list(functionalAcksGenerated, result2).map(a => s.maps(a.get(structureHeading).asInstanceOf[VM], s.ak9).head)
    // AK905 carries the handler's code only for the rejected group 2; the accepted group leaves it
    // null.
    assertEquals(List(List("A", null), List("R", "2")), ak9s.map(m => List(s.value(s.ak9, m, 1), s.value(s.ak9, m, 5))))
  }

  /**
   * Three faults are made: BEG removed, PO103 longer than 2, and mandatory PO102 removed. One
   * X12WriteException lists them all, BEG first, then PO1's element errors in element order: 1 for
   * PO102 and 5 for PO103.
   */
  @Test def writerErrors(): Unit = {
    val result = parse(interchange(group(1, good)), new DefaultX12EnvelopeHandler(schema, config(false, false)))
    attach(result)
    val set = sets(result, "850").head
    set.get(structureHeading).asInstanceOf[VM].remove("0200_BEG")
    // A loop instance map holds its PO1 segment under the same key "0100_PO1" as the loop list.
    val po1 = list("0100_PO1", set.get(structureDetail).asInstanceOf[VM]).head.get("0100_PO1").asInstanceOf[VM]
    po1.put("PO103", "EACH")
    po1.remove("PO102")
    write(result) match {
      case Failure(e: X12WriteException) =>
        assertEquals(List("BEG", "PO1", "PO1"), e.errors.toList.map(_.segTag))
        assertEquals(List("3", "1", "5"), e.errors.toList.map(_.errorCode))
      case other => fail("expected write errors, got " + other)
    }
  }
}

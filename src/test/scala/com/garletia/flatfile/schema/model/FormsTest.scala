/*
 * Checks the form and usage singletons and the naming rules each form applies. Code text converts
 * back to the same instance, and key and version-key formats differ by form. A format written into
 * a map reads back the same, TRADACOMS type codes are checked, and positions sort by area and then
 * by slot.
 */
package com.garletia.flatfile.schema.model

import java.util

import com.garletia.flatfile.schema.{DataMap, hl7}
import com.garletia.flatfile.schema.tradacoms.TradacomsSchemaDefs
import org.junit.Assert._
import org.junit.Test

class FormsTest {

  @Test def usageCodes(): Unit = {
    for (u <- List(MandatoryUsage, OptionalUsage, Usage.ConditionalUsage, Usage.UnusedUsage, Usage.IgnoredUsage))
      // convertUsage gives back the very same object for each usage's code, so usages can be
      // compared by identity.
      assertSame(u, Usage.convertUsage(u.code))
    // userValue is true for optional usage and false for unused and ignored usage.
    assertEquals(List(true, false, false), List(OptionalUsage, Usage.UnusedUsage, Usage.IgnoredUsage).map(_.userValue))
    try { Usage.convertUsage("X"); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test def oneInstancePerFormText(): Unit = {
    for (f <- List(X12, HIPAA, EdiFact, hl7.HL7, HL7alt, Tradacoms, FlatFile, FixedWidth, Copybook))
      assertSame(f, EdiForm.convertEdiForm(f.text))
    // Unqualified HL7 here is the model package's object. The generic converter does not return it
    // for "HL7", while the HL7 form converter returns hl7.HL7.
    assertNotSame(HL7, EdiForm.convertEdiForm("HL7"))
    assertSame(hl7.HL7, hl7.HL7FormConverter.convertEdiForm("HL7"))
    // Lookup is case sensitive, so lowercase "x12" is rejected.
    try { EdiForm.convertEdiForm("x12"); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test def keysAndVersionKeys(): Unit = {
    assertEquals("ISA05", X12.keyName("ISA", "", "", 5))
    assertEquals("v005010", X12.versionKey("005010"))
    // The _Loop suffix is dropped from the group id, the position is written as two digits, and
    // the name becomes capitalised words without spaces or punctuation: 2000A + 05 + _RefIdNo.
    assertEquals("2000A05_RefIdNo", HIPAA.keyName("2000A_Loop", "", "ref id/no.", 5))
    assertEquals("005010X222A1", HIPAA.versionKey("005010X222A1"))
    // EDIFACT positions are counted in tens. 20 becomes 02 and 100 becomes 10, while 15, which is
    // not a multiple of ten, keeps a third digit as 015.
    assertEquals(List("X02", "X015", "X10"), List(20, 15, 100).map(EdiFact.keyName("X", "", "", _)))
    assertEquals("D96A", EdiFact.versionKey("d96a"))
    assertEquals("PID-03", hl7.HL7.keyName("PID", "", "", 3))
    assertEquals("v251", hl7.HL7.versionKey("2.5.1"))
    assertEquals("v251", HL7alt.versionKey("2.5.1"))
    assertEquals("MHD02", Tradacoms.keyName("MHD", "", "", 2))
    assertEquals("ORDHDR:9", Tradacoms.versionKey("ORDHDR:9"))
    // a single composite gives its own keys, in order
    val composite = Composite("C040", "c", List(Fixtures.ecomp(Fixtures.elem("A"), "C04001", 1), Fixtures.ecomp(Fixtures.elem("B"), "C04002", 2)), Nil, 0)
    val ref = Segment("REF", "r", List(Fixtures.ecomp(Fixtures.elem("E"), "REF01", 1), DelimitedCompositeComponent(composite, None, "REF02", 2, OptionalUsage, 1)), Nil)
    // REF02 does not appear in the keys; the composite's own keys C04001 and C04002 stand in its
    // place, after REF01.
    assertEquals(List("REF01", "C04001", "C04002"), ref.keys.toList)
    // Flat files key by the given tag (REC), copybooks by the name, and fixed width has no key
    // rule, so it rejects the call.
    assertEquals("REC", FlatFile.keyName("P", "REC", "Record", 3))
    assertEquals("Record", Copybook.keyName("P", "", "Record", 3))
    try { FixedWidth.keyName("P", "", "", 3); fail() } catch { case _: IllegalArgumentException => }
    // hl7.HL7 uses positions and does not inline composites; HL7alt and the model's HL7 differ on
    // these flags as asserted.
    assertEquals(List(true, false), List(hl7.HL7, HL7alt).map(_.usePositions))
    assertEquals(List(false, true), List(hl7.HL7, HL7).map(_.inlineComposites))
  }

  @Test def basicFormatsReadBackAsWritten(): Unit = {
    val written = new util.HashMap[String, Any]()
    Tradacoms.writeFormat(TradacomsSchemaDefs.buildType("char", 3, 3), (k, v) => written.put(k, v))
    // A TRADACOMS char type of fixed length 3 is stored as a single map entry, and reading it back
    // under "char" gives min and max 3.
    assertEquals(1, written.size)
    val fmt = Tradacoms.readFormat("char", new DataMap(written, None))
    assertEquals((3, 3), (fmt.minLength, fmt.maxLength))
    written.clear()
    X12.writeFormat(TradacomsSchemaDefs.buildType("int", 1, 6), (k, v) => written.put(k, v))
    // X12 stores the maximum length as a boxed Integer under its maxLengthKey.
    assertEquals(Integer.valueOf(6), written.get(X12.maxLengthKey))
  }

  @Test def tradacomsTypes(): Unit = {
    // Type codes are lowercased, so NUM.2 becomes num.2; a num type needs a decimal count after
    // the dot.
    assertEquals("num.2", TradacomsSchemaDefs.buildType("NUM.2", 1, 8).typeCode)
    assertEquals("num.0", TradacomsSchemaDefs.buildType("num.0", 1, 8).typeCode)
    for (bad <- List("num.", "num.-1", "date")) {
      try { TradacomsSchemaDefs.buildType(bad, 1, 8); fail(bad) } catch { case _: IllegalArgumentException => }
    }
    // num.9 is rejected as well, while num.0 and num.2 are accepted.
    try { TradacomsSchemaDefs.buildType("num.9", 1, 8); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test def positionsOrderAreaThenSlot(): Unit = {
    // StartPosition sorts first, and slots compare as numbers, so 20 comes before 100. Area
    // decides before slot, so 2/010 comes last.
    val sorted = List(DefinedPosition("2", "010"), DefinedPosition("1", "100"), DefinedPosition("1", "20"), StartPosition).sorted
    assertEquals(List(StartPosition, DefinedPosition("1", "20"), DefinedPosition("1", "100"), DefinedPosition("2", "010")), sorted)
  }
}

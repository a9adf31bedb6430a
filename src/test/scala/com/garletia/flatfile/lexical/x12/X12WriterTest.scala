/*
 * Checks the ISA and IEA envelope the X12 writer builds from a property map, and its character
 * restriction rules. props supplies the sender and receiver IDs, the version, the control number
 * and the date and time. written builds a writer with fixed separators, runs the test body and
 * returns the ASCII output. The restriction tests check what is substituted, what is accepted and
 * what is rejected.
 */
package com.garletia.flatfile.lexical.x12

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.US_ASCII
import java.util.{GregorianCalendar, HashMap => JMap}

import com.garletia.flatfile.lexical.WriteException
import com.garletia.flatfile.lexical.x12.X12Constants.CharacterRestriction
import com.garletia.flatfile.lexical.x12.X12Constants.CharacterRestriction._
import org.junit.Assert._
import org.junit.Test

class X12WriterTest {
  def props(version: String): JMap[String, Object] = {
    val map = new JMap[String, Object]
    map.put("ISA06", "SENDER"); map.put("ISA08", "RECEIVER"); map.put("ISA12", version); map.put("ISA13", Int.box(42))
    // 45000000 ms is 12:30:00, written as "1230". Month 0 is January in GregorianCalendar.
    map.put("ISA09", new GregorianCalendar(2023, 0, 15)); map.put("ISA10", Int.box(45000000))
    map
  }

  def written(chset: CharacterRestriction, subst: Int)(body: X12Writer => Unit): String = {
    val out = new ByteArrayOutputStream
    val w = new X12Writer(out, US_ASCII, '*', ':', '^', '~', "\n", subst, chset)
    body(w); w.close()
    out.toString("US-ASCII")
  }

  @Test def envelope(): Unit = {
    val text = written(EXTENDED, -1) { w =>
      val map = props("00501")
      w.init(map); w.countGroup(); w.countGroup(); w.term(map)
    }
    // Qualifiers default to "00", IDs are padded to 15 characters and the control number 42 to
    // nine digits. The IEA count of 2 matches the two countGroup calls.
    assertEquals("ISA*00*          *00*          *00*SENDER         *00*RECEIVER       *230115*1230*^*00501*000000042*1*P*:~\n" +
      "IEA*2*000000042~\n", text)
    // For version 00401 the writer puts 'U' in ISA11 rather than the repetition separator '^'.
    assertTrue(written(EXTENDED, -1)(_.init(props("00401"))).contains("*1230*U*00401*"))
    // A map with no header values cannot produce an ISA.
    try { written(EXTENDED, -1)(_.init(new JMap[String, Object])); fail() } catch { case _: WriteException => }
  }

  @Test def characterRestriction(): Unit = {
    // BASIC with '#' as substitute replaces the lowercase 'b' and the data separator '*', and
    // keeps '?'.
    assertEquals("A##?", written(BASIC, '#')(_.writeToken("Ab*?")))
    assertEquals("Ab@", written(EXTENDED, -1)(_.writeToken("Ab@")))
    // With no substitute (-1), a token holding the data separator is rejected even under
    // UNRESTRICTED. An accented letter is rejected under EXTENDED.
    for (text <- List("A*B", "a\u00e9")) {
      try { written(if (text == "A*B") UNRESTRICTED else EXTENDED, -1)(_.writeToken(text)); fail(text) }
      catch { case _: WriteException => }
    }
    assertTrue(UNRESTRICTED.flags()('\u00e9') && !BASIC.flags()('a') && !EXTENDED.flags()('\n'))
    // Unknown type codes are rejected when the type is built.
    try { X12Constants.buildType("XX", 1, 2); fail() } catch { case _: IllegalArgumentException => }
  }
}

/*
 * Checks how the TRADACOMS lexer handles its separators: '=' after the tag, '+' for data, ':' for
 * components, '\'' as terminator and '?' as release. It also checks that line breaks after
 * terminators are skipped. Further tests cover segment numbering and discarding, the rule that
 * input must begin with STX, and writer escaping checked by lexing the output again. tokens
 * records each position before advancing, until END.
 */
package com.garletia.flatfile.lexical.tradacoms

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets.US_ASCII

import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.lexical.EdiConstants.ItemType._
import org.junit.Assert._
import org.junit.Test

class TradacomsLexicalTest {

  private def lexer(text: String) = new TradacomsLexer(new ByteArrayInputStream(text.getBytes(US_ASCII)), US_ASCII, -1)

  /** All tokens as (currentType, token, nextType, element, component). */
  private def tokens(text: String) = {
    val lex = lexer(text)
    lex.init()
    Iterator.continually {
      val t = (lex.currentType, lex.token, lex.nextType, lex.getElementNumber, lex.getComponentNumber)
      lex.advance(); t
    }.takeWhile(_._1 != END).toList
  }

  @Test def separatorsAndRelease(): Unit = {
    // init takes in the STX tag, so the first token is ANA. ANA is element 1, and components count
    // from 0 within their element.
    val toks = tokens("STX=ANA:1+A?+B?'C'\r\nMHD=1+ORD:9'END=1'\n")
    assertEquals(List(
      (DATA_ELEMENT, "ANA", COMPONENT, 1, 0), (COMPONENT, "1", DATA_ELEMENT, 1, 1),
      (DATA_ELEMENT, "A+B'C", SEGMENT, 2, 0),
      (SEGMENT, "MHD", DATA_ELEMENT, 0, 0), (DATA_ELEMENT, "1", DATA_ELEMENT, 1, 0),
      (DATA_ELEMENT, "ORD", COMPONENT, 2, 0), (COMPONENT, "9", SEGMENT, 2, 1),
      (SEGMENT, "END", DATA_ELEMENT, 0, 0), (DATA_ELEMENT, "1", SEGMENT, 1, 0)), toks)
  }

  /**
   * Each discardSegment skips the rest of the current segment. The segment after STX is number 1,
   * so STX itself is not counted.
   */
  @Test def discardAndSegmentNumbers(): Unit = {
    val lex = lexer("STX=A+B'MHD=1+2'MTR=3'")
    lex.init()
    lex.discardSegment()
    assertEquals(("MHD", 1, SEGMENT), (lex.segmentTag, lex.getSegmentNumber, lex.currentType))
    lex.discardSegment()
    assertEquals(("MTR", 2), (lex.segmentTag, lex.getSegmentNumber))
    lex.discardSegment()
    assertEquals(END, lex.currentType)
  }

  /**
   * Even a leading space before STX makes init throw.
   */
  @Test(expected = classOf[RuntimeException]) def mustStartWithStx(): Unit = lexer(" STX=A'").init()

  @Test def writerReleasesSeparators(): Unit = {
    val out = new ByteArrayOutputStream
    // The "\n" line ending is written after each segment terminator, as the expected text shows.
    val w = new TradacomsWriter(out, US_ASCII, "\n")
    w.writeSegmentTag("STX")
    w.writeDataSeparator(); w.writeToken("ANA"); w.writeComponentSeparator(); w.writeToken("1")
    // Each of + : ' ? = inside the token gets a '?' release in front of it.
    w.writeDataSeparator(); w.writeToken("A+B:C'D?E=F")
    w.writeSegmentTerminator()
    w.writeSegmentTag("END"); w.writeDataSeparator(); w.writeToken("1"); w.writeSegmentTerminator()
    w.close()
    assertEquals("STX=ANA:1+A?+B?:C?'D??E?=F'\nEND=1'\n", out.toString("US-ASCII"))
    // Both STX and END are counted.
    assertEquals(2, w.getSegmentCount)
    // Lexing the output strips the releases again. STX is missing from the list because init takes
    // it in, while END shows up as a token.
    val back = tokens(out.toString("US-ASCII")).map(_._2)
    assertEquals(List("ANA", "1", "A+B:C'D?E=F", "END", "1"), back)
  }
}

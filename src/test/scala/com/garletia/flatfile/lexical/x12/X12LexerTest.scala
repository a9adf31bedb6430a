/*
 * Checks that the X12 lexer reads its separators afresh from each ISA header. A repetition
 * separator is used only for version 00501 here. The lexer keeps numbering segments across
 * interchanges and rejects input that has no valid ISA first. isa builds a fixed-width ISA with
 * chosen separators, and tokens collects segment, element, repetition, component and text for each
 * token.
 */
package com.garletia.flatfile.lexical.x12

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.US_ASCII

import com.garletia.flatfile.lexical.EdiConstants.ItemType._
import com.garletia.flatfile.lexical.LexicalException
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ListBuffer

class X12LexerTest {
  /**
   * The fields keep their fixed widths, for example 15-character sender and receiver IDs, because
   * the separators are read from fixed places in the header. rep fills ISA11, version ISA12 and
   * comp ISA16.
   */
  def isa(sep: Char, rep: Char, version: String, comp: Char, term: Char): String =
    List("ISA", "00", "          ", "00", "          ", "ZZ", "SENDER         ", "ZZ", "RECEIVER       ", "230115", "1230",
      rep.toString, version, "000000001", "0", "P", comp.toString).mkString(sep.toString) + term

  def lexer(text: String) = new X12Lexer(new ByteArrayInputStream(text.getBytes(US_ASCII)), US_ASCII, -1)

  /** (segment, element, repetition, component, token) of every data token. */
  def tokens(lex: X12Lexer): List[(String, Int, Int, Int, String)] = {
    lex.init()
    val all = ListBuffer[(String, Int, Int, Int, String)]()
    while (lex.currentType != END) { all += ((lex.segmentTag, lex.getElementNumber, lex.getRepetitionNumber, lex.getComponentNumber, lex.token)); lex.advance() }
    all.toList
  }

  @Test def delimitersFromEachIsa(): Unit = {
    // The first interchange uses '*', '^', ':' and '~' with version 00501. The second uses '|',
    // '^', '>' and a newline terminator with 00401.
    val text = isa('*', '^', "00501", ':', '~') + "\r\nGS*A^B:C~\nIEA*1~" + isa('|', '^', "00401", '>', '\n') + "GS|A^B>C\nIEA|1\n"
    val lex = lexer(text)
    val toks = tokens(lex)
    // The ISA tag is index 0 and elements 1 to 16 follow, so for ISA the list index equals the
    // element number.
    assertEquals(("ISA", 11, 0, 0, "^"), toks(11))
    assertEquals(("ISA", 16, 0, 0, ":"), toks(16))
    // Under 00501, '^' starts repetition 1 and ':' starts component 1.
    assertEquals(List(("GS", 1, 0, 0, "A"), ("GS", 1, 1, 0, "B"), ("GS", 1, 1, 1, "C")), toks.slice(18, 21))
    // The first interchange takes 23 tokens (17 ISA, 4 GS, 2 IEA), so the second ISA starts at
    // index 23, and its element 12 is at 35.
    assertEquals(("ISA", 12, 0, 0, "00401"), toks(35))
    // Under 00401 the '^' in ISA11 is data, so "A^B" stays one token.
    assertEquals(List(("GS", 1, 0, 0, "A^B"), ("GS", 1, 0, 1, "C")), toks.slice(41, 43))
    // The delimiters come from the last ISA: data '|', component '>', terminator newline, with 'U'
    // in the repetition place for 00401.
    assertEquals("|>U\n", lex.getDelimiters)
    // Six segments were read: ISA, GS and IEA, twice.
    assertEquals(6, lex.getSegmentNumber)
  }

  @Test def badHeader(): Unit = {
    // Input that does not start with ISA, or an ISA cut short, fails in init.
    try { lexer("GS*A~").init(); fail() } catch { case _: LexicalException => }
    try { lexer("ISA*00*~").init(); fail() } catch { case _: LexicalException => }
  }
}

/*
 * Checks how the EDIFACT lexer picks its delimiters: from a UNA advice, from defaults, from the
 * syntax version in UNB, and from control characters. It also checks how the writer releases
 * reserved characters and when it writes a UNA. tokens drains a lexer from init until END and
 * collects each token's text. Tap lets a lexer be initialised and advanced inline, inside an
 * expression.
 */
package com.garletia.flatfile.lexical.edifact

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.math.BigDecimal
import java.nio.charset.StandardCharsets.ISO_8859_1

import com.garletia.flatfile.lexical.EdiConstants.ItemType._
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ListBuffer

class EdifactLexicalTest {
  def lexer(text: String) = new EdifactLexer(new ByteArrayInputStream(text.getBytes(ISO_8859_1)), ISO_8859_1, -1)

  def tokens(lex: EdifactLexer): List[String] = {
    lex.init()
    val all = ListBuffer[String]()
    while (lex.currentType != END) { all += lex.token; lex.advance() }
    all.toList
  }

  @Test def serviceAdviceAndDefaults(): Unit = {
    val una = lexer("UNA/|,! #\nUNB|UNOC/3|X!|Y#\nUNH|1|A*B#")
    // The UNA line sets component '/', data '|', decimal ',', release '!', space as repetition and
    // '#' as terminator. Because of the release, "X!|Y" comes back as the single token "X|Y".
    assertEquals(List("UNB", "UNOC", "3", "X|Y", "UNH", "1", "A*B"), tokens(una))
    // The order of the returned string is data, component, repetition, terminator, release.
    assertEquals("|/ #!", una.getDelimiters)
    // After init and one advance the lexer is on "-1,5"; the UNA's ',' decimal mark makes that
    // parse as -1.5.
    assertEquals(new BigDecimal("-1.5"), EdifactConstants.buildType("n", 1, 5).parse(lexer("UNA:+,? 'UNB+-1,5'").tap(_.init()).tap(_.advance())))
    // With no UNA and syntax version 4, '*' splits repetitions, so A and B are separate tokens,
    // and "?+" yields a literal '+'.
    val v4 = lexer("UNB+UNOA:4+A*B?+C'")
    assertEquals(List("UNB", "UNOA", "4", "A", "B+C"), tokens(v4))
    // After three advances the lexer sits on A, and the item that follows is a repetition.
    assertEquals(REPETITION, { val l = lexer("UNB+UNOA:4+A*B'"); l.init(); l.advance(); l.advance(); l.advance(); l.nextType })
    // Under version 3 the same '*' is plain data.
    assertEquals(List("UNB", "UNOA", "3", "A*B"), tokens(lexer("UNB+UNOA:3+A*B'")))
    // For UNOB the lexer takes 1D, 1F, 1E and 1C as the data, component, repetition and segment
    // separators.
    assertEquals(List("UNB", "UNOB", "1", "A", "B"), tokens(lexer("UNB\u001DUNOB\u001F1\u001DA\u001EB\u001C")))
  }

  @Test def writerReleaseAndAdvice(): Unit = {
    def written(data: Char, release: Int)(body: EdifactWriter => Unit): String = {
      val out = new ByteArrayOutputStream
      // The component ':', repetition '*', terminator '\'' and line end "\n" stay fixed; only the
      // data separator and the release character vary between calls.
      val w = new EdifactWriter(out, ISO_8859_1, data, ':', '*', '\'', release, "\n", -1, '.', null)
      w.init(new java.util.HashMap[String, Object]); body(w); w.close()
      out.toString("ISO-8859-1")
    }
    // With the default '+' data separator no UNA is written. Each of + : ' ? inside the token gets
    // the release character '?' put in front of it.
    assertEquals("UNB+A?+B?:C?'D??'\n", written('+', '?') { w => w.writeSegmentTag("UNB"); w.writeDataSeparator(); w.writeToken("A+B:C'D?"); w.writeSegmentTerminator() })
    // A data separator other than '+' makes the writer start with a UNA. It lists component, data,
    // decimal, release, repetition and terminator.
    assertEquals("UNA:|.?*'\n1|2", written('|', '?') { w => w.writeToken("1"); w.writeDataSeparator(); w.writeToken("2") })
    // With no release character (-1), a token that contains the data separator cannot be written,
    // and the writer throws WriteException.
    try { written('+', -1)(_.writeToken("A+B")); fail() } catch { case _: com.garletia.flatfile.lexical.WriteException => }
  }

  implicit class Tap[T](t: T) { def tap(f: T => Unit): T = { f(t); t } }
}

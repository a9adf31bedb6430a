/*
 * Tests segment rules evaluated over maps from key to value. It covers the five occurrence rules
 * on three elements, how composite presence depends on inlining, rules built from syntax notes,
 * and the date/time rule that checks a value against the pattern its qualifier names. values puts
 * "v" under each given key, so a rule sees an element as present exactly when its key is in the
 * map.
 */
package com.garletia.flatfile.schema.model

import java.util

import com.garletia.flatfile.schema.model.Fixtures._
import com.garletia.flatfile.schema.model.OccurrenceRule._
import com.garletia.flatfile.schema.model.mutable.{SegmentComponent => MSegmentComponent, SyntaxRule}
import org.junit.Assert._
import org.junit.Test

class RulesTest {
  val a = ecomp(elem("A"), "S01", 1)
  val b = ecomp(elem("B"), "S02", 2)
  val c = ecomp(elem("C"), "S03", 3)
  /**
   * The composite's own keys are C101 and C102; used as component cc, it sits at key S04 and
   * position 4.
   */
  val comp = Composite("C1", "comp", List(ecomp(elem("X"), "C101", 1), ecomp(elem("Y"), "C102", 2)), Nil, 0)
  val cc = DelimitedCompositeComponent(comp, None, "S04", 4, OptionalUsage, 1)

  private def values(keys: String*): util.Map[String, Object] = {
    val m = new util.HashMap[String, Object]()
    keys.foreach(m.put(_, "v"))
    m
  }

  @Test def occurrenceRules(): Unit = {
    val abc = List(a, b, c)
    // Each case gives a rule, the keys present and the expected result, which names the first
    // component that breaks the rule. For example, with S01 and S03 set, IfFirstThenAll reports b,
    // because S01 requires S02 as well.
    val cases: List[(Rule, List[String], RuleResult)] = List(
      (OneOrMore(abc, false), Nil, RequiredNotPresent(a)),
      (OneOrMore(abc, false), List("S03"), NoRuleError),
      (IfFirstThenAll(abc, false), List("S01", "S03"), RequiredNotPresent(b)),
      (IfFirstThenAll(abc, false), List("S02"), NoRuleError),
      (OneOrNone(abc, false), List("S01", "S03"), PresentNotAllowed(c)),
      (OneOrNone(abc, false), List("S02"), NoRuleError),
      (IfFirstThenMore(abc, false), List("S01"), RequiredNotPresent(b)),
      (IfFirstThenMore(abc, false), List("S01", "S03"), NoRuleError),
      (AllOrNone(abc, false), List("S02"), RequiredNotPresent(a)),
      (AllOrNone(abc, false), Nil, NoRuleError))
    for ((rule, present, expected) <- cases)
      // The rule code and the present keys form the failure message, so a failing case can be told
      // apart from the others.
      assertEquals(s"${rule.code} with $present", expected, rule.verify(values(present: _*)))
  }

  @Test def compositePresenceFollowsInlining(): Unit = {
    val inline = values("C102")
    // When composites are inlined, the composite's own keys count, so C102 alone satisfies the
    // rule. When they are not inlined, only its key S04 counts.
    assertEquals(NoRuleError, OneOrMore(List(cc), true).verify(inline))
    assertEquals(RequiredNotPresent(cc), OneOrMore(List(cc), false).verify(inline))
    assertEquals(NoRuleError, OneOrMore(List(cc), false).verify(values("S04")))
  }

  @Test def rulesBuiltFromSyntaxNotes(): Unit = {
    // Syntax note positions are matched to components by position: P with 1 and 3 gives
    // AllOrNone(a, c), and E with 2 and 3 gives OneOrNone(b, c).
    val rules = MSegmentComponent.buildRules(List(SyntaxRule("P", List(1, 3)), SyntaxRule("E", List(2, 3))), List(a, b, c), false)
    assertEquals(List(AllOrNone(List(a, c), false), OneOrNone(List(b, c), false)), rules)
    // Position 9 matches no component, so building the rule throws IllegalArgumentException.
    try { MSegmentComponent.buildRules(List(SyntaxRule("R", List(9))), List(a), false); fail() }
    catch { case _: IllegalArgumentException => }
  }

  @Test def dateTimeRule(): Unit = {
    // Each qualifier code maps to a date/time pattern, and the rule checks DTP03 against the
    // pattern named by DTP02.
    val qual = DelimitedElementComponent(Element("Q", "qualifier", elem("Q").typeFormat,
      Map("D8" -> "yyyyMMdd", "RD8" -> "yyyyMMdd-yyyyMMdd", "TM" -> "HHmm")), None, "DTP02", 2, MandatoryUsage, 1)
    val period = ecomp(elem("P"), "DTP03", 3)
    val rule = SemanticRule.ValidateByDateTime(List(qual, period), false)
    def check(q: String, p: String) = {
      val m = new util.HashMap[String, Object]()
      m.put("DTP02", q); m.put("DTP03", p)
      rule.verify(m)
    }
    assertEquals(NoRuleError, check("D8", "20240229"))
    // The pattern is checked against the calendar: 20240229 is a real date, but 20230229 is not.
    assertEquals(DateTimeFormatError(period, Some("20230229")), check("D8", "20230229"))
    assertEquals(DateTimeFormatError(period, Some("2024022")), check("D8", "2024022"))
    assertEquals(NoRuleError, check("RD8", "20240101-20241231"))
    // RD8 requires two dates joined by a hyphen, so a single date fails.
    assertEquals(DateTimeFormatError(period, Some("20240101")), check("RD8", "20240101"))
    // Minute 75 is no valid time, so the error is flagged isTime.
    assertEquals(DateTimeFormatError(period, Some("2575"), isTime = true), check("TM", "2575"))
    // A qualifier with no pattern (ZZ) is not checked at all.
    assertEquals(NoRuleError, check("ZZ", "anything"))
  }
}

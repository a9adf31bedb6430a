/*
 * Tests how a structure's list of items is split into subsequences for parsing. summary reduces
 * each subsequence to its sorted keys, whether it holds a required item, terms.required, and the
 * sorted idents of its terms, the tags that may end it. The tests cover the standard builder
 * splitting at required items and reused tags, groups entered on their lead segment, all-optional
 * choices, singleton splitting, and variant matching on code values.
 */
package com.garletia.flatfile.schema.model.structseq

import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.model.Fixtures._
import org.junit.Assert._
import org.junit.Test

class SubsequenceBuilderTest {
  /**
   * Six segments from Fixtures, each with one optional element.
   */
  val (a, b, c, d, e, r) = (seg("AAA"), seg("BBB"), seg("CCC"), seg("DDD"), seg("EEE"), seg("REF"))

  private def summary(subs: List[StructureSubsequence]) =
    subs.map(s => (s.comps.keys.toList.sorted.mkString(","), s.hasRequired, s.terms.required, s.terms.idents.toList.sorted.mkString(",")))

  @Test def standardSplitsAtRequired(): Unit = {
    val items = List(ref(a, "010", MandatoryUsage), ref(b, "020"), ref(c, "030"), ref(d, "040", MandatoryUsage, 5), ref(e, "050"))
    // Mandatory AAA and DDD each get a subsequence of their own, and the optional run between them
    // shares one. For example, BBB,CCC is ended by DDD or EEE, and the last subsequence has no
    // terms.
    val subs = new StandardSubsequenceBuilder(items).buildSubSequences(false, None)
    assertEquals(List(
      ("AAA", true, 1, "AAA,BBB,CCC,DDD,EEE"),
      ("BBB,CCC", false, 1, "DDD,EEE"),
      ("DDD", true, 0, "EEE"),
      ("EEE", false, 0, "")), summary(subs))
    // A subsequence starts at the position of its first item, here BBB at slot 020.
    assertEquals(pos("020"), subs(1).startPos)
  }

  @Test def standardSplitsAtReusedTag(): Unit = {
    val items = List(ref(a, "010", MandatoryUsage), ref(r, "020"), ref(b, "030"), ref(r, "040"))
    // REF appears at 020 and 040, so the second REF starts a new subsequence; this way each key in
    // a subsequence maps to one position.
    val subs = new StandardSubsequenceBuilder(items).buildSubSequences(false, None)
    assertEquals(List(("AAA", true, 0, "AAA,BBB,REF"), ("BBB,REF", false, 0, "REF"), ("REF", false, 0, "")), summary(subs))
    assertEquals(pos("020"), subs(1).comps("REF").position)
    assertEquals(pos("040"), subs(2).comps("REF").position)
  }

  @Test def groupsEnterOnLeadAndEndOnTerminations(): Unit = {
    // A group is entered on its mandatory lead BBB. Its key is built from the lead's slot and the
    // group id, and it ends at the position of its last item.
    val loop = group("N1", List(ref(b, "100", MandatoryUsage), ref(c, "110")))
    assertEquals(Set("BBB"), loop.identsToEnter)
    assertEquals("100_N1", loop.key)
    assertEquals(pos("110"), loop.seq.endPosition)
    val subs = new StandardSubsequenceBuilder(List(ref(a, "010"), loop, ref(d, "200"))).buildSubSequences(false, None)
    // Optional items and the group fit into one subsequence. Within it, the group is ended by its
    // own lead (a repeat) or by the DDD after it.
    assertEquals(List(("AAA,BBB,DDD", false, 0, "")), summary(subs))
    assertEquals(Set("BBB", "DDD"), subs.head.groupTerms(loop).idents)
    // collectKeys lists the group under its own key, not the keys of its members.
    assertEquals(List("010_AAA", "100_N1"), StructureComponent.collectKeys(sequence(List(ref(a, "010"), loop))).toList)
  }

  @Test def allOptionalChoiceAndLeadingOptionals(): Unit = {
    // A choice, marked by the id CHOICE, gives one subsequence in which any of the tags ends it.
    // An item that may repeat is rejected in a choice.
    val choice = new AllOptionalSubsequenceBuilder(List(ref(a, "1"), ref(b, "2"))).buildSubSequences(false, Some("CHOICE"))
    assertEquals(List(("AAA,BBB", false, 1, "AAA,BBB")), summary(choice))
    try { new AllOptionalSubsequenceBuilder(List(ref(a, "1", cnt = 2))).buildSubSequences(false, Some("CHOICE")); fail() }
    catch { case _: IllegalArgumentException => }
    val items = List(ref(a, "1"), ref(b, "2", MandatoryUsage), ref(c, "3"), ref(d, "4"))
    // The optional AAA before the first required item joins that item's subsequence.
    assertEquals(List(("AAA,BBB", true, 0, "BBB,CCC,DDD"), ("CCC,DDD", false, 0, "")),
      summary(new AllOptionalSubsequenceBuilder(items).buildSubSequences(false, None)))
  }

  @Test def nonChoiceMakesSingletonsWhenAllOptional(): Unit = {
    val items = List(ref(a, "1"), ref(b, "2", cnt = 3), ref(c, "3"))
    // With false, each optional item stands alone and is ended by the items after it; with true,
    // each one's terms include items before it as well.
    assertEquals(List(("AAA", false, 0, "BBB,CCC"), ("BBB", false, 0, "CCC"), ("CCC", false, 0, "")),
      summary(new NonChoiceWithSingletonSubsequenceBuilder(items).buildSubSequences(false, None)))
    assertEquals(List(("AAA", false, 0, "AAA,BBB,CCC"), ("BBB", false, 0, "AAA,CCC"), ("CCC", false, 0, "AAA,BBB,CCC")),
      summary(new NonChoiceWithSingletonSubsequenceBuilder(items).buildSubSequences(true, None)))
    val singles = new AllOptionalSubsequenceBuilder(items)
    // buildSingletonSubs fills seqs directly, and here the terms differ from those of either
    // buildSubSequences call.
    singles.buildSingletonSubs(items)
    assertEquals(List(("AAA", false, 0, "AAA,BBB,CCC"), ("BBB", false, 0, "CCC"), ("CCC", false, 0, "CCC")), summary(singles.seqs.toList))
  }

  @Test def variantsMatchOnCodeValues(): Unit = {
    val (st, bt) = (variant("N1", "N1-ST", "ST"), variant("N1", "N1-BT", "BT"))
    val matcher = VariantMatcher(VariantsMap.buildTagVariants(List(ref(st, "1"), ref(bt, "2"))))
    // findIdent gets the tag and an iterator over the segment's values. The first value BT picks
    // N1-BT, while an unknown code, no values or an unknown tag give Nil.
    def find(vals: String*) = matcher.findIdent("N1", java.util.Arrays.asList(vals: _*).iterator)
    assertEquals(List("N1-BT"), find("BT", "x"))
    assertEquals(Nil, find("ZZ"))
    assertEquals(Nil, find())
    assertEquals(Nil, matcher.findIdent("N2", java.util.Collections.emptyIterator[String]))
    // a variant with the same components as one listed is dropped as ambiguous
    val twin = VariantSegment("N1-ST2", "N1", "twin", st.components, Nil)
    assertEquals(List(st), VariantsMap.buildTagVariants(List(ref(st, "1"), ref(twin, "2")))("N1"))
  }

  @Test def groupVariantsJoinThoseBefore(): Unit = {
    val (st, bt) = (variant("N1", "N1-ST", "ST"), variant("N1", "N1-BT", "BT"))
    val loop = group("L", List(ref(bt, "2", MandatoryUsage)))
    // Variants inside a group are gathered under the same tag as those before the group.
    val vars = VariantsMap.buildTagVariants(List(ref(st, "1"), loop))
    assertEquals(Set("N1-ST", "N1-BT"), vars("N1").map(_.ident).toSet)
  }
}

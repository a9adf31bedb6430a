/*
 * Tests the mutable schema model and its conversion to and from the immutable one. build makes an
 * 850 structure in area "1" with a BEG reference, an N1 reference and an N1 loop, all pointing to
 * one N1 segment object, and element 93 is used in three places. The tests check that building
 * shares definitions and keeps rules, how segment copies and variants behave, and that converting
 * back to mutable gives separate copies that rebuild to the same shape.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.{model => imm}
import com.garletia.flatfile.schema.model.{DefinedPosition, EdiSchemaVersion, MandatoryUsage, OptionalUsage, Usage}
import com.garletia.flatfile.schema.tradacoms.TradacomsSchemaDefs
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.Buffer

class MutableModelTest {
  val version = EdiSchemaVersion(imm.X12, "005010")
  val chars = TradacomsSchemaDefs.buildType("char", 1, 5)

  /**
   * Each call builds a fresh structure, so a test can change it without affecting the others.
   */
  def build(): Structure = {
    val code = Element("98", "Entity Code", chars, Map("ST" -> "Ship To"))
    val name = Element("93", "Name", chars, Map())
    val comp = Composite("C040", "Reference", Buffer(DelimitedElementComponent(name, None, "C04001", 1, MandatoryUsage, 1)), Nil, 0)
    val n1 = Segment("N1", "N1", "Name", Buffer(DelimitedElementComponent(code, None, "N101", 1, MandatoryUsage, 1),
      DelimitedElementComponent(name, Some("Party"), "N102", 2, OptionalUsage, 1),
      DelimitedCompositeComponent(comp, None, "N103", 3, OptionalUsage, 1)), List(SyntaxRule("P", List(2, 3))))
    val beg = Segment("BEG", "BEG", "Beginning", Buffer(DelimitedElementComponent(name, None, "BEG01", 1, MandatoryUsage, 1)), Nil)
    val loop = GroupComponent("N1", OptionalUsage, 200, List(ReferenceComponent(n1, DefinedPosition("1", "300"), MandatoryUsage, 1)), None)
    Structure("850", "Purchase Order", Some("PO"), Map("1" -> List(ReferenceComponent(beg, DefinedPosition("1", "020"), MandatoryUsage, 1),
      ReferenceComponent(n1, DefinedPosition("1", "030"), OptionalUsage, 1), loop)))
  }

  @Test def buildSharesDefinitionsAndKeepsRules(): Unit = {
    // Area "1" becomes the immutable structure's heading.
    val struct = build().build(version)
    val items = struct.heading.get.items
    val n1 = items(1).asInstanceOf[imm.ReferenceComponent].segment
    val inLoop = items(2).asInstanceOf[imm.GroupComponent].leadSegmentRef.segment
    // The one mutable N1 segment builds into one immutable segment, shared by the plain reference
    // and the loop's lead reference.
    assertSame(n1, inLoop)
    assertEquals(Set("BEG", "N1"), struct.segmentsUsed.map(_.ident))
    // Element 93 is used by BEG, N1 and C040 but appears once in the set.
    assertEquals(Set("98", "93"), struct.elementsUsed.map(_.ident))
    assertEquals(Set("C040"), struct.compositesUsed.map(_.ident))
    assertEquals(List("P"), n1.rules.map(_.code))
    // Item keys are the slot, "_" and the ident; the loop takes slot 300 from its lead reference.
    assertEquals(List("020_BEG", "030_N1", "300_N1"), items.map(_.key))
    assertEquals(Some(struct.heading.get), struct.areas.get("1"))
    // Only area "1" is defined, so there is no detail area.
    assertEquals(None, struct.detail)
  }

  @Test def variantSegmentsAndCopies(): Unit = {
    val seg = build().areas("1")(1).asInstanceOf[ReferenceComponent].segment
    // copy("ST") appends -ST to the ident and makes a new component buffer that holds the same
    // component objects.
    val v = seg.copy("ST")
    assertEquals("N1-ST", v.ident)
    assertNotSame(seg.components, v.components)
    assertSame(seg.components(0), v.components(0))
    // a copy stays a plain segment, and is not copied again
    assertFalse(v.build(imm.X12).isInstanceOf[imm.VariantSegment])
    assertFalse(seg.copy().build(imm.X12).isInstanceOf[imm.VariantSegment])
    // A copy that is copied again returns itself.
    assertSame(v, v.copy())
    // Once the source is marked variant, its copies build as VariantSegment.
    seg.variant = true
    assertTrue(seg.copy("BT").build(imm.X12).isInstanceOf[imm.VariantSegment])
  }

  @Test def immutableBackToMutableAndAgain(): Unit = {
    val first = build().build(version)
    val back = ConvertToMutable.buildMutableStructure(first)
    val refs = back.areas("1").collect { case r: ReferenceComponent => r }
    // each use has its own copy, to be changed alone
    assertNotSame(refs(1).segment, back.areas("1")(2).asInstanceOf[GroupComponent].leadRef.get.segment)
    // The Party name given to N102 comes back on that component only; N101 had none.
    assertEquals(Some("Party"), refs(1).segment.components(1).name)
    assertEquals(None, refs(1).segment.components(0).name)
    // A usage changed on the mutable loop is carried into the rebuilt structure, while keys,
    // positions, counts and idents stay as they were.
    back.areas("1")(2).usage = Usage.UnusedUsage
    val again = back.build(version)
    def shape(s: imm.Structure) = s.heading.get.items.map(c => (c.key, c.position, c.count, c.ident))
    assertEquals(shape(first), shape(again))
    assertEquals(Usage.UnusedUsage, again.heading.get.items(2).usage)
    val n1 = again.heading.get.items(1).asInstanceOf[imm.ReferenceComponent].segment
    assertEquals(List("N101", "N102", "N103"), n1.components.map(_.key))
    // The rule still refers to positions 2 and 3 after the round trip.
    assertEquals(List(List(2, 3)), n1.rules.map(_.components.map(_.position)))
  }
}

/*
 * Checks that a schema loaded from order.esl survives writing to YAML and reading back, and that
 * code sets can be added from files beside a schema. The first test writes, reads and writes
 * again, requiring identical text. It then probes the reread schema for imported elements,
 * variants, groups, loop wrappers and rules.
 */
package com.garletia.flatfile.schema.yaml

import java.io.{File, StringReader, StringWriter}

import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.tools.DocumentTest
import org.junit.Assert._
import org.junit.Test

class YamlRoundTripTest {
  val dir = new File("src/test/resources/yaml").getAbsolutePath

  /**
   * Output imports basedefs.esl instead of inlining it, so reading back needs dir on the search
   * path.
   */
  def write(schema: EdiSchema) = {
    val out = new StringWriter
    YamlWriter.write(schema, Array("basedefs.esl"), out)
    out.toString
  }

  @Test def writtenSchemaReadsBack(): Unit = {
    val schema = DocumentTest.loadSchema(dir + "/order.esl", EdiForm)
    val text = write(schema)
    val again = new YamlReader().loadYaml(new StringReader(text), List(dir))
    assertEquals(text, write(again))
    // imported definitions, code sets, variants, groups, loop wrappers and rules come back
    assertEquals(Map("BY" -> "Buying Party", "ST" -> "Ship To"), again.elements("98").codeSet)
    assertEquals("N1", again.segments("N1_ST").asInstanceOf[VariantSegment].tag)
    val struct = again.structures("850")
    assertEquals(Some("PO"), struct.group)
    val group = struct.heading.get.items(2).asInstanceOf[GroupComponent]
    // Heading item 2 is a group keyed 0500 with count 200, whose lead segment limits its first
    // element to code ST.
    assertEquals(("0500", 200, "ST"), (group.key, group.count, group.leadSegmentRef.segment.components.head
      .asInstanceOf[DelimitedElementComponent].element.codeSet.keys.head))
    val wrap = struct.detail.get.items.head.asInstanceOf[LoopWrapperComponent]
    assertEquals(("LS", "0100", 0), (wrap.open.tag, wrap.groupId, wrap.wrapped.count))
    assertEquals(List(1, 3), again.segments("BEG").rules.head.components.map(_.position))
  }

  @Test def codeSetsAddedBesideSchema(): Unit = {
    // Code sets are taken from files under dir; afterwards PO1's first composite element holds
    // exactly EA and CA, and BEG's rule is kept.
    val schema = new YamlReader().addCodeSets(DocumentTest.loadSchema(dir + "/order.esl", EdiForm), dir, List(""))
    val po1 = schema.structures("850").detail.get.items.head.asInstanceOf[LoopWrapperComponent].wrapped.leadSegmentRef.segment
    val unit = po1.components.head.asInstanceOf[DelimitedCompositeComponent].composite.components.head
    assertEquals(Set("EA", "CA"), unit.asInstanceOf[DelimitedElementComponent].element.codeSet.keySet)
    assertEquals(List(1, 3), schema.segments("BEG").rules.head.components.map(_.position))
  }
}

/*
 * Feeds TRADACOMS-delimited text to DelimiterSchemaParser and DelimiterSchemaWriter while the
 * schema is in X12 form. That lets the section and loop handling from order.esl be checked with
 * short strings. The Parser subclass puts each segment's elements into a map and records errors as
 * text. The test parses a body with one extra PO1 after the loop, checks that exactly one error
 * was reported, then writes the heading and detail maps back with an anonymous writer and expects
 * the body without the extra PO1.
 */
package com.garletia.flatfile.schema

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, FileReader}
import java.nio.charset.StandardCharsets.US_ASCII

import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.lexical.tradacoms.{TradacomsLexer, TradacomsWriter}
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.yaml.YamlReader
import com.garletia.ltmdata.StorageContext
import org.junit.Assert._
import org.junit.Test

/** Sections and loop wrappers of an X12-shaped structure, through test-only parser and writer subclasses. */
class SchemaEngineTest {
  /**
   * The TradacomsLexer requires the input to start with STX, which the test then discards.
   */
  class Parser(text: String) extends DelimiterSchemaParser(new TradacomsLexer(new ByteArrayInputStream(text.getBytes(US_ASCII)),
    US_ASCII, -1), false, StorageContext.workingContext("test")) {
    val errors = new java.util.ArrayList[String]
    def ediForm = X12
    def isEnvelopeSegment(ident: String) = X12.isEnvelopeSegment(ident)
    /**
     * Parses the current token with the element's own format, then advances past it.
     */
    def parseElement(comp: BaseElementComponent): Object = {
      val value = comp.element.typeFormat.parse(delimLexer)
      delimLexer.advance()
      value
    }
    /**
     * A component is parsed only when the lexer is at the item type expected for its place: first
     * for the first, rest after that. Missing components are skipped. Nested components are parsed
     * one level down.
     */
    def parseCompList(comps: List[SegmentComponent], first: ItemType, rest: ItemType, map: ValueMap): Unit =
      comps.zipWithIndex.foreach { case (comp, i) =>
        if (delimLexer.currentType == (if (i == 0) first else rest)) parseComponent(comp, first, rest.nextLevel, map)
      }
    /**
     * Advances past the tag and then treats every component as a data element.
     */
    def parseSegment(segment: Segment, position: SegmentPosition): ValueMap = {
      val map = new java.util.HashMap[String, Object]
      delimLexer.advance()
      parseCompList(segment.components, ItemType.DATA_ELEMENT, ItemType.DATA_ELEMENT, map)
      map
    }
    /**
     * Errors are kept as text; a segment error is its name plus the tag, as in "OutOfOrderSegment
     * PO1".
     */
    def repetitionError(comp: BaseCompositeComponent) = errors.add("repetition")
    def segmentError(tag: String, ident: String, error: ComponentErrors.ComponentError, state: ErrorStates.ErrorState, num: Int) =
      errors.add(error + " " + tag)
    def convertSectionControl = None
    def convertLoop = None
    def discardStructure() = ()
  }

  @Test def sectionsAndLoopWrappers(): Unit = {
    val dir = "src/test/resources/yaml"
    val struct = new YamlReader().loadYaml(new FileReader(dir + "/order.esl"), List(dir)).structures("850")
    // Two N1 loops are followed by the PO1 loop wrapped between LS and LE.
    val body = "BEG=1'N1=BY+B'N3=x'N1=ST+S'LS=0100'PO1=EA:2'PO1=CA:3'LE=0100'"
    val parser = new Parser("STX=X'" + body + "PO1=EA:1'")
    parser.delimLexer.init()
    // Skips the STX segment so that parsing starts at BEG.
    parser.delimLexer.discardSegment()
    val map = new java.util.HashMap[String, Object]
    parser.parseStructure(struct, true, map)
    // Only the PO1 after LE is reported.
    assertEquals("[OutOfOrderSegment PO1]", parser.errors.toString)
    val out = new ByteArrayOutputStream
    // The empty line ending keeps the output free of line breaks, so it can be compared with the
    // body directly.
    val writer = new DelimiterSchemaWriter(new TradacomsWriter(out, US_ASCII, ""), true, false) {
      def ediForm = X12
      def isEnvelopeSegment(segment: Segment) = false
      // Ignores the index and writes the section's items from its map.
      def writeTopSection(index: Int, map: ValueMap, seq: StructureSequence) = writeSection(map, seq.items)
    }
    // Each sequence is paired with its map key; flatten drops the heading or detail when the
    // structure has none.
    List(struct.heading, struct.detail).flatten.zip(List(SchemaJavaValues.structureHeading, SchemaJavaValues.structureDetail))
      .foreach { case (seq, key) => writer.writeTopSection(0, map.get(key).asInstanceOf[SchemaJavaDefs.ValueMap], seq) }
    writer.close()
    // The out-of-order PO1 and the STX are not in the output, so neither was stored in the map.
    assertEquals(body, out.toString)
  }
}

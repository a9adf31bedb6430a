/*
 * Parses an HL7 acknowledgment message with the schema parser and renders it as readable text:
 * sender and receiver, message type and version, any software segments, the acknowledgment code
 * and control id, and any error segments. While parsing, an envelope handler picks an ACK
 * structure from the header's version. decode then walks the parsed value maps against that
 * structure. Composite fields are printed recursively, listing only components that hold values,
 * and isCompositePresent decides whether a composite holds any value at all.
 */
package com.garletia.flatfile.schema.tools

import scala.collection.JavaConverters._

import java.io.{ByteArrayInputStream, FileInputStream, InputStream}
import java.util.regex.Pattern

import scala.util.{Failure, Success}

import com.garletia.flatfile.schema.{SchemaJavaDefs, SchemaJavaValues}
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.hl7.HL7Acknowledgment._
import com.garletia.flatfile.schema.hl7.{HL7EnvelopeHandler, HL7ParserConfig, HL7SchemaDefs, HL7SchemaParser}
import com.garletia.flatfile.schema.hl7.HL7Identity.HL7IdentityInformation
import com.garletia.flatfile.schema.hl7tools.DocumentTestHL7


object DecodeHL7ACK extends SchemaJavaDefs {

  /**
   * A composite field may hold one map or a collection of repeats, and each repeat is described
   * and joined with "; ". The result is "name: text", or dflt when the text comes out empty, so an
   * element present with an empty value also falls back to the default.
   */
  def describeOrDefault(comp: SegmentComponent, map: ValueMap, dflt: String): String = {
    val text = comp match {
      case c: DelimitedCompositeComponent => compositeMaps(c.key, map).map(compositeDetail(c.composite, _)).mkString("; ")
      case e: DelimitedElementComponent =>
        if (map.containsKey(e.key)) {
          map.get(e.key).toString
        } else {
          ""
        }
    }
    if (!text.isEmpty) {
      comp.name + ": " + text
    } else {
      dflt
    }
  }

  /**
   * Returns an empty string when no component of the composite has a value, which lets
   * decodeRepeatingSegment skip it. Otherwise the result ends in a newline.
   */
  def labeledComposite(comp: Composite, map: ValueMap): String = {
    if (isCompositePresent(comp, map)) {
      comp.name + ": " +
        compositeDetail(comp,map) + '\n'
    } else {
      ""
    }
  }

  /**
   * Writes a header such as "ERR(0) data:", then one indented line per present element. Each
   * repeat of a composite that has values gets its own line, prefixed with a space.
   */
  def decodeRepeatingSegment(seg: Segment, index: Int, map: ValueMap): String = {
    val builder = new StringBuilder
    builder ++= s"${seg.tag}($index) data:\n"
    seg.components.foreach { comp =>
      comp match {
        case e: BaseElementComponent =>
          if (map.containsKey(e.key)) {
            builder ++= s" ${e.name} = ${map.get(e.key)}\n"
          }
        case c: BaseCompositeComponent =>
          compositeMaps(c.key, map).foreach { cmap =>
            val text = labeledComposite(c.composite, cmap)
            if (!text.isEmpty) {
              builder ++= ' ' + text
            }
          }
      }
    }
    builder.toString
  }

  /**
   * MSH and MSA are looked up with .get and required-value calls, so both the structure and the
   * message must carry them. SFT may be missing from the structure, and ERR must be defined in the
   * structure while its data may be absent.
   */
  def decode(ackmap: ValueMap, ackStruct: Structure): String = {

    val mshRef = HL7SchemaDefs.findRef("MSH", ackStruct).get
    val msgSeg = mshRef.segment
    val mshmap = getRequiredValueMap(mshRef.key, ackmap)

    val builder = new StringBuilder
    builder ++= s"From ${describeOrDefault(HL7SchemaDefs.mshSendingApplication(msgSeg), mshmap, "<Unspecified Application>")}, ${describeOrDefault(HL7SchemaDefs.mshSendingFacility(msgSeg), mshmap, "<Unspecified Facility>")}\n"
    builder ++= s"To ${describeOrDefault(HL7SchemaDefs.mshReceivingApplication(msgSeg), mshmap, "<Unspecified Application>")}, ${describeOrDefault(HL7SchemaDefs.mshReceivingFacility(msgSeg), mshmap, "<Unspecified Facility>")}\n"
    builder ++= s"${describeOrDefault(HL7SchemaDefs.mshStructure(msgSeg), mshmap, "<Unspecified Message Type>")}, ${describeOrDefault(HL7SchemaDefs.mshVersion(msgSeg), mshmap, "<Unspecified Message Version>")}\n"
    HL7SchemaDefs.findRef("SFT", ackStruct) match {
      case Some(r) => {
        applyIfPresent(r.key, ackmap, (list: java.util.Collection[ValueMap]) => {
          val sfts = list.asScala
          // Repeats are numbered from zero in the order they appear in the collection.
          sfts.zipWithIndex.foreach { case (map, index) =>
            builder ++= decodeRepeatingSegment(r.segment, index, map)
          }
        })
      }
      case _ => {}
    }
    val msamap = getRequiredValueMap(HL7SchemaDefs.findRef("MSA", ackStruct).get.key, ackmap)
    // The raw MSA code string, for example "AE" in the built-in sample, is mapped to an object
    // carrying both the code and its descriptive text.
    val ackcode = AcknowledgmentCodes(getRequiredString(HL7SchemaDefs.msaAcknowledgmentCodeKey, msamap))
    builder ++= s"Message ${getRequiredString(HL7SchemaDefs.msaMessageControlIdKey, msamap)} acknowledged with code ${ackcode.code} (${ackcode.text})"
    // The optional text message is appended after a colon on the same line, before the newline.
    if (msamap.containsKey(HL7SchemaDefs.msaTextMessage)) {
      builder ++= s": ${getRequiredString(HL7SchemaDefs.msaTextMessage, msamap)}"
    }
    builder ++= "\n"
    val errRef = HL7SchemaDefs.findRef("ERR", ackStruct).get
    applyIfPresent(errRef.key, ackmap, (list:java.util.Collection[ValueMap]) => {
      val errs = list.asScala
      errs.zipWithIndex.foreach { case (map, index) =>
        builder ++= decodeRepeatingSegment(errRef.segment, index, map)
      }
    })
    builder.toString
  }

  /** The values of a composite field (its map, or the maps of its repeats); empty when absent. */
  def compositeMaps(key: String, map: ValueMap): List[ValueMap] = map.get(key) match {
    case m: java.util.Map[_, _] => List(m.asInstanceOf[ValueMap])
    // Entries in a repeat collection that are not maps are dropped. Any value that is neither a
    // map nor a collection yields Nil.
    case l: java.util.Collection[_] => l.asScala.toList.collect { case m: java.util.Map[_, _] => m.asInstanceOf[ValueMap] }
    case _ => Nil
  }

  /**
   * Produces text of the form a = "x", b = { c = "y" }, naming only components that have values.
   */
  def compositeDetail(comp: Composite, map: ValueMap): String = {
    val builder = new StringBuilder
    def compLead(comp: SegmentComponent, builder: StringBuilder, first: Boolean): Unit = {
      if (!first) {
        builder ++= ", "
      }
      builder ++= s"${comp.name} = "
    }
    def describe(cmp: Composite, map: ValueMap): Unit = {
      // first stays true until something is written, so ", " appears only between printed
      // components, never before the first one.
      def flatr(first: Boolean, rem: List[SegmentComponent]): Unit = {
        rem match {
          case (h: BaseElementComponent) :: t => {
            if (map.containsKey(h.key)) {
              compLead(h, builder, first)
              builder += '"'
              builder ++= getAs[AnyRef](h.key, map).toString
              builder += '"'
              flatr(false, t)
            } else {
              flatr(first, t)
            }
          }
          case (h: BaseCompositeComponent) :: t => {
            if (compositeMaps(h.key, map).exists(isCompositePresent(h.composite, _))) {
              compLead(h, builder, first)
              builder ++= "{ "
              // Presence is checked across all repeats, but only the first repeat's map is
              // described.
              describe(h.composite, compositeMaps(h.key, map).head)
              builder ++= " }"
              flatr(false, t)
            } else {
              flatr(first, t)
            }
          }
          case _ => {} // empty list case...occurs first in a composite with no values
        }
      }
      flatr(true, cmp.components)
    }
    describe(comp, map)
    builder.toString
  }

  /**
   * Short-circuits to true at the first element key found, or at the first nested composite repeat
   * that is itself present. An empty component list yields false.
   */
  def isCompositePresent(comp: Composite, map: ValueMap): Boolean = {
    def checkr(rem: List[SegmentComponent]): Boolean = {
      rem match {
        case (h: BaseElementComponent) :: t => {
          if (map.containsKey(h.key)) {
            true
          } else {
            checkr(t)
          }
        }
        case (h: BaseCompositeComponent) :: t => {
          if (compositeMaps(h.key, map).exists(isCompositePresent(h.composite, _))) {
            true
          } else {
            checkr(t)
          }
        }
        case _ => false
      }
    }
    checkr(comp.components)
  }

  /**
   * The built-in sample uses \r segment separators and carries version 2.3, an MSA with code AE,
   * and a single ERR segment.
   */
  val testMsg: String = "MSH|^~\\&|||||20100630130105.496-0500||ACK|20||2.3\r\nMSA|AE|H20091222063637.9834\r\nERR|^^^207&Application Internal Error&HL70357\r"

  /** The built-in ACK structure for a message version (2.1, 2.2, 2.3; 2.5 for any other). */
  def ackStructure(version: String): Structure = version match {
    case "2.1" => DocumentTestHL7.msg21ACK
    case "2.2" => DocumentTestHL7.msg22ACK
    case "2.3" => DocumentTestHL7.msg23ACK
    case _ => DocumentTestHL7.msg25ACK
  }

  /** Decodes the ACK message in the file named by the first argument (else a built-in sample) and prints it. */
  def main(args: Array[String]): Unit = {
    val ack25 = DocumentTestHL7.msg25ACK
    // All flags are false and the pattern is empty. The 2.5 ACK structure supplies the MSH segment
    // definition used to find the version field.
    val config = HL7ParserConfig(false, false, false, false, false, false, false, false,
      -1, Pattern.compile(""), ack25, HL7SchemaDefs.mshSegment(ack25), Array[HL7IdentityInformation](),
      Array[HL7IdentityInformation]())
    // Set by handleMsh during parsing. decode reads it only after a successful parse, so it relies
    // on the handler having run.
    var ackStruct: Structure = null
    val handler = new HL7EnvelopeHandler {
      def handleMsh(msh: java.util.Map[String, AnyRef]): Structure = {
        val version = getRequiredValueMap(HL7SchemaDefs.mshVersion(config.mshSegment).key, msh)
        // VID-01 holds the version string, so "2.3" in the sample selects msg23ACK.
        ackStruct = ackStructure(getRequiredString("VID-01", version))
        ackStruct
      }
    }
    val is: InputStream = if (args.nonEmpty) new FileInputStream(args(0)) else new ByteArrayInputStream(testMsg.getBytes)
    new HL7SchemaParser(is, null, handler, config).parse() match {
      case Success(root) =>
        // Only a message whose structure is the ACK structure is decoded.
        if (getRequiredString(SchemaJavaValues.structureId, root) == ack25.ident) {
          val dataMap = getRequiredValueMap(SchemaJavaValues.dataKey, root)
          // The data map is keyed by the 2.5 structure's ident, while decoding uses the
          // version-specific structure chosen by the handler.
          println(decode(getRequiredValueMap(ack25.ident, dataMap), ackStruct))
        } else {
          throw new IllegalArgumentException("Not an ACK message")
        }
      case Failure(exception) =>
        throw exception
    }
  }
}

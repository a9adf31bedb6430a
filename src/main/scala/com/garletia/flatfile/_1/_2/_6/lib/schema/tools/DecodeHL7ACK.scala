/*
 * Turns a parsed HL7 acknowledgment, held as nested Java maps keyed by schema keys, into a
 * readable multi-line summary. decode reads the MSH map for sender, receiver, message type and
 * version, then any SFT segments, the required MSA acknowledgment, and any ERR segments.
 * Composites are rendered by compositeDetail, which walks the schema components recursively and
 * prints only those with values in the map. isCompositePresent decides whether a nested composite
 * has any value at all. main parses the built-in sample message and prints its decoding.
 */
package com.garletia.flatfile._1._2._6.lib.schema.tools

import java.io.InputStream
import java.util
import java.util.regex.Pattern

import scala.collection.JavaConverters._
import scala.collection.mutable
import java.io._

import com.garletia.flatfile._1._2._6.lib.schema._

import scala.util.{Failure, Success}

object DecodeHL7ACK extends SchemaJavaDefs {

  val testMsg: String = "MSH|^~\\&|||||20100630130105.496-0500||ACK|20||2.3\r\nMSA|AE|H20091222063637.9834\r\nERR|^^^207&Application Internal Error&HL70357\r"

  /**
   * Yields "name = value" pairs joined by ", ", with nested composites wrapped in braces, or an
   * empty string when nothing is present. For example, with components A (value x), B (absent) and
   * composite C whose element D has value y, the result is A = "x", C = { D = "y" }.
   */
  def compositeDetail(comp: EdiSchema.Composite, map: java.util.Map[String, Any]): String = {
    def describe(cmp: EdiSchema.Composite, builder: mutable.StringBuilder): Unit = {
      def compLead(comp: EdiSchema.SegmentComponent, first: Boolean): Unit = {
        if (!first) builder ++= ", "
        builder ++= comp.name + " = "
      }
      // first stays true until something is written, so absent components skipped at the start
      // never cause a leading comma.
      def flatr(first: Boolean, rem: List[EdiSchema.SegmentComponent]): Unit = rem match {
        case h :: t => h match {
          case h:EdiSchema.BaseElementComponent =>
            if(map.containsKey(h.key)) {
              compLead(h, first)
              builder ++= "\"" + getAs[Any](h.key, map).toString + "\""
              flatr(false, t)
            } else flatr(first, t)

          case bcc: EdiSchema.BaseCompositeComponent =>
            if(isCompositePresent(bcc.composite, map)) {
              compLead(bcc, first)
              builder ++= "{ "
              describe(bcc.composite, builder)
              builder ++= " }"
              flatr(false, t)
            } else flatr(first, t)

          // any other component kind ends the description
          case _ =>
        }

        case Nil =>

      }

      flatr(true, cmp.components)
    }

    val builder = new mutable.StringBuilder()
    describe(comp, builder)
    builder.toString()
  }

  /**
   * Returns true as soon as any element key is in the map, recursing into nested composites. It
   * returns false on reaching any other component kind, so components after that one are not
   * checked.
   */
  def isCompositePresent(comp: EdiSchema.Composite, map: java.util.Map[String, Any]): Boolean = {
    def checkr(rem: List[EdiSchema.SegmentComponent]): Boolean = rem match {
      case h :: t => h match {
        case h:EdiSchema.BaseElementComponent => if(map.containsKey(h.key)) true else checkr(t)
        case bcc:EdiSchema.BaseCompositeComponent => if(isCompositePresent(bcc.composite, map)) true else checkr(t)
        case _ => false
      }
      case Nil => false
    }
    return checkr(comp.components)
  }

  /**
   * Prefixes the detail with the composite name, or returns dflt when no component had a value.
   */
  def describeOrDefault(comp: EdiSchema.Composite, map: java.util.Map[String, Any], dflt: String): String = {
    val cd = compositeDetail(comp, map)
    if (cd.nonEmpty) {
      comp.name + ": " + cd
    } else dflt
  }

  /**
   * Same label form as describeOrDefault, but newline-terminated and empty when nothing is
   * present, so callers can skip it.
   */
  def labeledComposite(comp: EdiSchema.Composite, map: java.util.Map[String, Any]): String = {
    if (isCompositePresent(comp, map)) {
      comp.name + ": " + compositeDetail(comp, map) + "\n"
    } else ""
  }

  /**
   * Writes an ident(index) header, then one space-indented line per present element (raw map
   * value) and per present composite.
   */
  def decodeRepeatingSegment(seg: EdiSchema.Segment, index: Int, map: java.util.Map[String, Any]): String = {
    val builder = new mutable.StringBuilder()
    builder ++= seg.ident + "(" + index + ") data:\n"
    seg.components.foreach {
      case b:EdiSchema.BaseElementComponent => if (map.containsKey(b.key)) builder ++= s" ${b.name} = ${map.get(b.key)}\n"
      case b:EdiSchema.BaseCompositeComponent =>
        val lc = labeledComposite(b.composite, map)
        if (lc.nonEmpty) {
          builder ++= " " + lc
        }
    }
    builder.toString()
  }

  /**
   * Output order is fixed: From line, To line, type/version line, SFT blocks, the MSA line, then
   * ERR blocks.
   */
  def decode(ackmap: util.Map[String, Any]): String = {
    val mshmap = getRequiredValueMap(HL7SchemaDefs.ackMSHKey, ackmap)
    val builder = new mutable.StringBuilder()
    builder ++= "From " + describeOrDefault(HL7SchemaDefs.mshSendingApplication, mshmap, "<Unspecified Application>") + ", " + describeOrDefault(HL7SchemaDefs.mshSendingFacility, mshmap, "<Unspecified Facility>") + "\n"
    builder ++= "To " + describeOrDefault(HL7SchemaDefs.mshReceivingApplication, mshmap, "<Unspecified Application>") + ", " + describeOrDefault(HL7SchemaDefs.mshReceivingFacility, mshmap, "<Unspecified Facility>") + "\n"
    builder ++= describeOrDefault(HL7SchemaDefs.mshStructure.composite, mshmap, "<Unspecified Message Type>") + ", " + describeOrDefault(HL7SchemaDefs.mshVersion, mshmap, "<Unspecified Message Version>") + "\n"

    // SFT and ERR are repeating, so each map in the collection is printed with its zero-based
    // position.
    applyIfPresent(HL7SchemaDefs.ackSFTKey, ackmap, (sft: util.Collection[util.Map[String, Any]]) => {
      sft.asScala.zipWithIndex.foreach {
        case (e, index) => builder ++= decodeRepeatingSegment(HL7SchemaDefs.segSFT25, index, e)
      }
    })

    val msamap = getRequiredValueMap(HL7SchemaDefs.ackMSAKey, ackmap)

    // The raw code string is looked up in AcknowledgmentCodes to get both its code and its
    // descriptive text.
    val ackcode = HL7Acknowledgment.AcknowledgmentCodes(getRequiredString(HL7SchemaDefs.msaAcknowledgmentCodeKey, msamap))
    builder ++= s"Message ${getRequiredString(HL7SchemaDefs.msaMessageControlIdKey, msamap)} acknowledged with code ${ackcode.code} (${ackcode.text})"
    // The optional MSA text is appended after a colon on the same line, before the newline.
    if (msamap.containsKey(HL7SchemaDefs.msaTextMessage)) {
      builder ++= s": ${getRequiredString(HL7SchemaDefs.msaTextMessage, msamap)}"
    }
    builder ++= "\n"

    applyIfPresent(HL7SchemaDefs.ackERRKey, ackmap, (errs: util.Collection[util.Map[String, Any]]) => {
      errs.asScala.zipWithIndex.foreach {
        case (e, index) => builder ++= decodeRepeatingSegment(HL7SchemaDefs.segERR25, index, e)
      }
    })

    builder.toString()
  }

  def main(args: Array[String]) {

    // Configures the parser to expect the msg25ACK structure, with empty identity arrays.
    val config = new HL7ParserConfig(false, false, false, false, false, false, false, false,
      -1, Pattern.compile(""), HL7SchemaDefs.msg25ACK, Array[HL7Identity.HL7IdentityInformation](), Array[HL7Identity.HL7IdentityInformation]())

    val is: InputStream = new ByteArrayInputStream(testMsg.getBytes)
    val parser: HL7SchemaParser = new HL7SchemaParser(is, null, new DefaultHL7EnvelopeHandler(HL7SchemaDefs.msg24ACK), config)
    parser.parse() match {
      case Success(value) =>
        val root = value.asInstanceOf[util.Map[String, Any]]
        // Only a result whose structure id matches msg25ACK is decoded; its ACK map sits under the
        // data key.
        if (getRequiredString(SchemaJavaValues.structureId, root) == HL7SchemaDefs.msg25ACK.ident) {
          val dataMap = getRequiredValueMap(SchemaJavaValues.dataKey, root)
          val ackmap = getRequiredValueMap("ACK", dataMap)
          println(decode(ackmap))
        } else {
          throw new IllegalArgumentException("Not an ACK message")
        }
      case Failure(exception) =>
        // Parse failures are rethrown rather than printed.
        throw exception
    }
  }

}

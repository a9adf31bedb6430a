package com.garletia.flatfile.schema.tools

import scala.collection.JavaConverters._

import com.garletia.flatfile.schema.SchemaJavaDefs
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.hl7.HL7Acknowledgment._
import com.garletia.flatfile.schema.hl7.HL7SchemaDefs


object DecodeHL7ACK extends SchemaJavaDefs {

  /**
   * Falls back to the default when the text is empty: a composite with no values, an absent
   * element, or an element whose value prints as empty.
   */
  def describeOrDefault(comp: SegmentComponent, map: ValueMap, dflt: String): String = {
    // Only delimited element and composite components are handled; any other kind throws a
    // MatchError.
    val text = comp match {
      case c: DelimitedCompositeComponent => compositeDetail(c.composite, map)
      case e: DelimitedElementComponent =>
        if (map.containsKey(e.key)) {
          map.get(e.key).toString
        } else {
          ""
        }
    }
    if (!text.isEmpty) {
      comp.name() + ": " + text
    } else {
      dflt
    }
  }

  def labeledComposite(comp: Composite, map: ValueMap): String = {
    if (isCompositePresent(comp, map)) {
      comp.name() + ": " +
        compositeDetail(comp,map) + '\n'
    } else {
      ""
    }
  }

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
          val text = labeledComposite(c.composite, map)
          if (!text.isEmpty) {
            // Indents the composite line by one space, matching the element lines.
            builder ++= ' ' + text
          }
      }
    }
    builder.toString
  }

  def decode(ackmap: ValueMap, ackStruct: Structure): String = {

    // MSH, MSA and ERR must exist in the structure, or the `.get` calls throw. SFT is optional and
    // skipped when absent.
    val mshRef = HL7SchemaDefs.findRef("MSH", ackStruct).get
    val msgSeg = mshRef.segment
    val mshmap = getRequiredValueMap(mshRef.key, ackmap)

    val builder = new StringBuilder
    builder ++= s"From ${describeOrDefault(HL7SchemaDefs.mshSendingApplication(msgSeg), mshmap, "<Unspecified Application>")}, ${describeOrDefault(HL7SchemaDefs.mshSendingFacility(msgSeg), mshmap, "<Unspecified Facility>")}\n"
    builder ++= s"To ${describeOrDefault(HL7SchemaDefs.mshReceivingApplication(msgSeg), mshmap, "<Unspecified Application>")}, ${describeOrDefault(HL7SchemaDefs.mshReceivingFacility(msgSeg), mshmap, "<Unspecified Facility>")}\n"
    builder ++= s"${describeOrDefault(HL7SchemaDefs.mshStructure(msgSeg), mshmap, "<Unspecified Message Type>")}, ${describeOrDefault(HL7SchemaDefs.mshVersion(msgSeg), mshmap, "<Unspecified Message Version>")}\n"
    HL7SchemaDefs.findRef("SFT", ackStruct) match {
      case Some(sft) => {
        val r = sft.asInstanceOf[ReferenceComponent]
        applyIfPresent(r.key, ackmap, (list: java.util.Collection[ValueMap]) => {
          val errs = list.asScala
          // The index is zero-based, so the first repetition is labelled "SFT(0)".
          errs.zipWithIndex.foreach { case (map, index) =>
            builder ++= decodeRepeatingSegment(r.segment, index, map)
          }
        })
      }
      case _ => {}
    }
    val msamap = getRequiredValueMap(HL7SchemaDefs.findRef("MSA", ackStruct).get.asInstanceOf[StructureComponent].key, ackmap)
    val ackcode = AcknowledgmentCodes(getRequiredString(HL7SchemaDefs.msaAcknowledgmentCodeKey, msamap))
    builder ++= s"Message ${getRequiredString(HL7SchemaDefs.msaMessageControlIdKey, msamap)} acknowledged with code ${ackcode.code} (${ackcode.text})"
    // The optional text message is appended after the code only when its key is present.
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

  def compositeDetail(comp: Composite, map: ValueMap): String = {
    val builder = new StringBuilder
    def compLead(comp: SegmentComponent, builder: StringBuilder, first: Boolean): Unit = {
      if (!first) {
        builder ++= ", "
      }
      builder ++= s"${comp.name} = "
    }
    def describe(cmp: Composite): Unit = {
      // The first flag stays true until something is written, so absent components never leave a
      // leading comma. With A absent, B="x" and C="y", the output is `B = "x", C = "y"`.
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
            // Nested composites with no values are skipped entirely, so empty braces never appear.
            if (isCompositePresent(h.composite, map)) {
              compLead(h, builder, first)
              builder ++= "{ "
              describe(h.composite)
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
    describe(comp)
    builder.toString
  }

  /**
   * True if any element key at any nesting depth is in the map. This is what keeps empty
   * composites out of the decoded text.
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
          if (isCompositePresent(h.composite, map)) {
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

}

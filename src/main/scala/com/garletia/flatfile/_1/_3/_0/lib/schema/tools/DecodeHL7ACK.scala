/*
 * Renders a parsed acknowledgment into readable multi-line text. The acknowledgment arrives as
 * nested Java maps and lists keyed by schema component keys. decode drives the flow: it reads the
 * MSH map for sender, receiver, message type and version, then each SFT occurrence, the MSA code
 * and control id, and each ERR occurrence. Composite values are flattened by compositeDetail,
 * which recurses into nested composites and uses isCompositePresent to skip absent ones. Repeating
 * segments are printed per occurrence, with a zero-based index, by decodeRepeatingSegment.
 */
package com.garletia.flatfile._1._3._0.lib.schema.tools

/**
 * Decode an HL7 or NCPDP ACK message produced by a FlatFile parser.
 *  The input map is actually a hierarchy of Java Maps and Lists :-O.
 */

import com.garletia.flatfile._1._3._0.lib.schema.SchemaJavaDefs

import scala.annotation.tailrec

import com.garletia.flatfile._1._3._0.lib.schema.model._

import scala.collection.JavaConverters._
import com.garletia.flatfile._1._3._0.lib.schema.hl7.HL7SchemaDefs._
import com.garletia.flatfile._1._3._0.lib.schema.hl7.HL7Acknowledgment._

object DecodeHL7ACK extends SchemaJavaDefs {

  /**
   * Produces name = "value" pairs joined by ", ", with present nested composites wrapped in
   * braces. For components A = x, B absent and C = y, the result is A = "x", C = "y".
   */
  def compositeDetail(comp: Composite, map: java.util.Map[String, Any]): String = {

    val builder = new StringBuilder()

    @tailrec
    def flatr(first: Boolean, rem: List[SegmentComponent]): Unit = {
      def compLead(comp: SegmentComponent): Unit = {
        if( ! first) builder ++= ", "
        builder ++= comp.name
        builder ++= " = "
      }

      if( rem.isEmpty) {
        //Nothing more to do.
      } else {
        rem.head match {
          case cmp: BaseElementComponent =>
            if( map.containsKey( cmp.key)) {
              compLead( cmp)
              builder ++= "\""
              builder ++= getAs[Any](cmp.key)(map).toString
              builder ++= "\""
              flatr( first = false, rem.tail)
            } else {
              //NOTE: elide
              flatr( first, rem.tail)
            }
          case cmp: BaseCompositeComponent =>
            if( isCompositePresent( cmp.composite, map)) {
              compLead( cmp)
              builder ++= "{ "
              // describe restarts flatr with first = true, so the first child inside the braces
              // has no leading comma.
              describe( cmp.composite)
              builder ++= " }"
              flatr( first = false, rem.tail)
            } else {
              //NOTE: elide
              flatr( first, rem.tail)
            }
          // An unrecognised component type stops the whole remaining sibling list, not just
          // itself.
          case _ =>
            // any other component ends the description
        }
      }
    }

    def describe( cmp: Composite): Unit = {
      flatr( first = true, cmp.components)
    }

    describe(comp)
    builder.toString()
  }

  /**
   * Scans components in order and returns true on the first element key found in map, at any
   * nesting depth. As in compositeDetail, an unrecognised component type ends the scan with false
   * even if later siblings hold data.
   */
  def isCompositePresent(comp: Composite, map: java.util.Map[String, Any]): Boolean = {
    @tailrec
    def checkr( rem: List[SegmentComponent]): Boolean = {
      if( rem.isEmpty) {
        false
      } else {
        rem.head match {
          case cmp: BaseElementComponent =>
            if( map.containsKey( cmp.key)) {
              true
            } else {
              checkr( rem.tail)
            }
          case cmp: BaseCompositeComponent =>
            if( isCompositePresent( cmp.composite, map)) {
              true
            } else {
              checkr( rem.tail)
            }
          case _ => false
        }
      }
    }
    checkr(comp.components)
  }

  /**
   * Falls back to dflt whenever the rendered text is empty. This covers a missing key and also a
   * present value whose toString is empty.
   */
  def describeOrDefault( comp: SegmentComponent, map: java.util.Map[String,Any], dflt: String): String = {
    val text =
      comp match {
        case cmp: DelimitedCompositeComponent =>
          compositeDetail( cmp.composite, map)

        case cmp: DelimitedElementComponent =>
              if( map.containsKey( cmp.key)) {
                map.get( cmp.key).toString
              } else {
                ""
              }
      }
    if( text.nonEmpty) {
      comp.name + ": " + text
    } else {
      dflt
    }
  }

  /**
   * Returns the empty string for an absent composite so callers can test nonEmpty before
   * indenting.
   */
  def labeledComposite( comp: Composite, map: java.util.Map[String, Any]): String = {
    if( isCompositePresent(comp, map)) {
      comp.name + ": " + compositeDetail(comp, map) + "\n"
    } else{
      ""
    }
  }

  /**
   * Writes a TAG(index) data: header, then one space-indented line per present element or present
   * composite.
   */
  def decodeRepeatingSegment(seg: Segment, index: Int, map: java.util.Map[String, Any]): String = {
    val builder = new StringBuilder
    builder ++= seg.tag + "(" + index + ") data:\n"
    seg.components.foreach { comp =>
      comp match {
        case cmp: BaseElementComponent =>
          if( map.containsKey( cmp.key)) {
            builder ++= " " + cmp.name + " = " + map.get( cmp.key) + "\n"
          }
        case cmp: BaseCompositeComponent =>
          val text = labeledComposite(cmp.composite, map)
          if( text.nonEmpty) {
            builder ++= " " + text
          }
      }
    }

    builder.toString()
  }

  def decode(ackmap: java.util.Map[String,Any], ackStruct: Structure): String = {

    // findRef(...).get means the structure must define MSH; the MSA and ERR lookups below are just
    // as strict.
    val MSHref = findRef("MSH", ackStruct).get
    val msgSeg = MSHref.segment
    val mshmap = getRequiredValueMap(MSHref.key)(ackmap)

      val builder = new StringBuilder

      builder ++= "From " +
        describeOrDefault(mshSendingApplication( msgSeg), mshmap, "<Unspecified Application>") + ", " +
        describeOrDefault(mshSendingFacility( msgSeg), mshmap, "<Unspecified Facility>") + "\n"
      builder ++= "To " +
        describeOrDefault(mshReceivingApplication( msgSeg), mshmap, "<Unspecified Application>") + ", " +
        describeOrDefault(mshReceivingFacility( msgSeg), mshmap, "<Unspecified Facility>") + "\n"
      builder ++=
        describeOrDefault(mshStructure( msgSeg), mshmap, "<Unspecified Message Type>") + ", " +
        describeOrDefault(mshVersion( msgSeg), mshmap, "<Unspecified Message Version>") + "\n"


    // SFT is optional in both the structure and the data. The block appends every occurrence and
    // hands the collection back unchanged.
    findRef("SFT", ackStruct) match {
      case Some(ref) =>
        applyIfPresent(ref.key, ackmap) {
          (list: java.util.Collection[java.util.Map[String, Any]]) =>
            list.asScala.zipWithIndex.foreach { case (map, index) =>
              builder ++= decodeRepeatingSegment(ref.segment, index, map)
            }
            list
        }
      case _ =>
        //No software segment.
    }

      val msaref = findRef( "MSA", ackStruct).get
      val msamap = getRequiredValueMap( msaref.key)( ackmap)
      // The raw code string is mapped through AcknowledgmentCodes, and both its code and its text
      // appear in the summary line.
      val ackcode = AcknowledgmentCodes( getRequiredString( msaAcknowledgmentCodeKey)(msamap))
      builder ++= "Message " + getRequiredString(msaMessageControlIdKey)(msamap) + " acknowledged with code " + ackcode.code + " (" + ackcode.text + ")"
      // The MSA text message is optional and appended after a colon only when its key exists.
      if( msamap.containsKey( msaTextMessage)) {
        builder ++= ": " + getRequiredString( msaTextMessage)(msamap)
      }
      builder ++= "\n"

      // ERR must exist in the structure, but occurrences are only written when the data contains
      // them.
      val errorRef = findRef( "ERR", ackStruct).get
      applyIfPresent( errorRef.key, ackmap) { (list: java.util.Collection[java.util.Map[String,Any]]) =>
        list.asScala.zipWithIndex.foreach{ case(map, index) =>
          builder ++= decodeRepeatingSegment( errorRef.segment, index, map)
        }
        list
      }

      builder.toString()
  }

}

/*
 * Collects the HL7 schema keys, positional accessors for MSH and ERR segments, and a catch-all
 * extension segment. Each accessor picks a component by zero-based index in the segment's
 * component list, so index 8 is the ninth field. The ERR accessors and msgTrigger cast to
 * BaseCompositeComponent, so a schema that defines those fields as simple types gets a
 * ClassCastException. mshSegment and findRef both read the structure heading with get, which
 * throws if the structure has no heading. segExtension gives twenty fields of nine string parts
 * each, for parsing segments the schema does not describe.
 */
package com.garletia.flatfile.schema.hl7

import com.garletia.flatfile.schema.model._
import scala.annotation.tailrec

/**
 * Shared HL7 schema keys, accessors for MSH and ERR segment components,
 * and the generic definition used for unknown extension segments.
 */

object HL7SchemaDefs {

  // Segments

  val mshKey = "MSH"
  val errsKey = "ERR"

  val extensionSegsKey: String = "ExtensionSegs"
  val extensionIdent: String = "Ident"
  val extensionPosition: String = "Position"

  // keys of individual fields
  val mshEncodingCharsKey = "MSH-02"
  val mshControlKey = "MSH-10"
  val mshSimpleMessageTypeKey = "MSH-09"
  /**
   * Holds the same key as mshSimpleMessageTypeKey, so both names look up one field.
   */
  val mshMessageTypeKey = "MSH-09"
  val mshMessageTypeKey_v22_v23 = "CM_MSH-09"
  val msgMessageStructureKey = "MSG-03"
  val msgProcessingIDKey = "MSH-11"
  val ptProcessingIdKey = "PT-01"
  val mshCharsetKey = "MSH-18"

  /**
   * Expects MSH as the first heading item. If that item is some other component type, this throws
   * IllegalArgumentException naming the structure. An empty heading list makes head throw instead.
   */
  def mshSegment(struct:Structure):Segment = {
    val comp = struct.heading.get.items.head
    comp match {
      case ref:ReferenceComponent => ref.segment
      case _ => throw new IllegalArgumentException("MSH segment not defined in structure " + struct.name)
    }
  }

  // MSH components

  def msgMessageType(msh:Segment):SegmentComponent = {
    // Returns the same component as mshStructure.
    msh.components(8)
  }

  /**
   * Returns the first part of a composite message type field. A simple field is returned whole, so
   * schemas that type this field as a plain value still get an answer.
   */
  def msgMessage(msh:Segment):SegmentComponent = {
    mshStructure(msh) match {
      case mt:BaseCompositeComponent => mt.composite.components(0)
      case other => other
    }
  }

  /**
   * Unlike msgMessage, this casts without checking, so a non-composite field throws. Index 1 is
   * the second part of the composite.
   */
  def msgTrigger(msh:Segment):SegmentComponent = {
    mshStructure(msh).asInstanceOf[BaseCompositeComponent].composite.components(1)
  }

  def mshStructure(msh:Segment):SegmentComponent = {
    msh.components(8)
  }

  def mshVersion(msh:Segment):SegmentComponent = {
    msh.components(11)
  }

  def mshSendingApplication(msh:Segment):SegmentComponent = {
    msh.components(2)
  }

  def mshSendingFacility(msh:Segment):SegmentComponent = {
    msh.components(3)
  }
  def mshReceivingApplication(msh:Segment):SegmentComponent = {
    msh.components(4)
  }

  def mshReceivingFacility(msh:Segment):SegmentComponent = {
    msh.components(5)
  }
  def mshDateTime(msh:Segment):SegmentComponent = {
    msh.components(6)
  }

  val msaAcknowledgmentCodeKey = "MSA-01"
  val msaMessageControlIdKey = "MSA-02"
  val msaTextMessage = "MSA-03"

  /**
   * Scans only the items placed directly in the heading, in order. Items that are not references
   * are skipped. If a tag appears twice, the first match wins, and an empty heading gives None.
   */
  def findRef(tag:String, struct:Structure):Option[ReferenceComponent] = {
    // Tail recursion keeps stack use flat on long heading lists.
    @tailrec
    def findr(rem:List[StructureComponent]):Option[ReferenceComponent] = {
      rem match {
        case h :: t =>
          h match {
            case c:ReferenceComponent if c.segment.tag == tag => Some(c)
            case _ => findr(t)
          }
        case _ => None
      }
    }
    findr(struct.heading.get.items)
  }

  /**
   * Casts the first ERR field, which codeIdentifyingError reads into.
   */
  def errCodeLoc (err:Segment):BaseCompositeComponent = {
    err.components(0).asInstanceOf[BaseCompositeComponent]
  }

  /**
   * Takes the fourth part of the first ERR composite and casts it as a nested composite, so it
   * fails if that part is simple.
   */
  def codeIdentifyingError(err:Segment):BaseCompositeComponent = {
    errCodeLoc(err).composite.components(3).asInstanceOf[BaseCompositeComponent]
  }

  def errLocation(err:Segment):BaseCompositeComponent = {
    err.components(1).asInstanceOf[BaseCompositeComponent]
  }

  def errHL7ErrorCode(err:Segment):BaseCompositeComponent = {
    err.components(2).asInstanceOf[BaseCompositeComponent]
  }
  def errSeverity(err:Segment):SegmentComponent = {
    err.components(3)
  }

  /**
   * One shared string element, built by HL7Formats.buildType with bounds 1 and 400 and reused by
   * every extension part.
   */
  val elemST400 = Element("ST", "", HL7Formats.buildType("ST", 1, 400))

  /**
   * Nine optional parts, at positions 1 to 9 with empty keys, each repeating at most once. Data
   * beyond the ninth part of a field has no slot.
   */
  val compExtension =
    new Composite("X","Unknown extension", List(
      DelimitedElementComponent(elemST400, None, "", 1,Usage.OptionalUsage, 1),
      DelimitedElementComponent(elemST400, None, "", 2,Usage.OptionalUsage, 1),
      DelimitedElementComponent(elemST400, None, "", 3,Usage.OptionalUsage, 1),
      DelimitedElementComponent(elemST400, None, "", 4,Usage.OptionalUsage, 1),
      DelimitedElementComponent(elemST400, None, "", 5,Usage.OptionalUsage, 1),
      DelimitedElementComponent(elemST400, None, "", 6,Usage.OptionalUsage, 1),
      DelimitedElementComponent(elemST400, None, "", 7,Usage.OptionalUsage, 1),
      DelimitedElementComponent(elemST400, None, "", 8,Usage.OptionalUsage, 1),
      DelimitedElementComponent(elemST400, None, "", 9,Usage.OptionalUsage, 1)
    ),List(), 0)

  /**
   * Each of the twenty optional fields, XXX-01 to XXX-20, uses compExtension. An unknown segment
   * can therefore hold up to 20 fields of 9 parts each, and anything past field 20 is not covered.
   */
  val segExtension = Segment("XXX", "Unknown extension segment",
    List(
      DelimitedCompositeComponent(compExtension, None, "XXX-01", 1,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-02", 2,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-03", 3,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-04", 4,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-05", 5,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-06", 6,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-07", 7,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-08", 8,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-09", 9,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-10", 10,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-11", 11,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-12", 12,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-13", 13,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-14", 14,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-15", 15,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-16", 16,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-17", 17,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-18", 18,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-19", 19,Usage.OptionalUsage, 1),
      DelimitedCompositeComponent(compExtension, None, "XXX-20", 20,Usage.OptionalUsage, 1)

    ),List())

  // HL7 character set names mapped to Java charset names
  val charEncodings: Map[String,String] = Map(
    "ASCII" -> "ASCII",
    "8859/1" -> "ISO8859_1",
    "8859/2" -> "ISO8859_2",
    "8859/3" -> "ISO8859_3",
    "8859/4" -> "ISO8859_4",
    "8859/5" -> "ISO8859_5",
    "8859/6" -> "ISO8859_6",
    "8859/7" -> "ISO8859_7",
    "8859/8" -> "ISO8859_8",
    "8859/9" -> "ISO8859_9",
    "ISO IR14" -> "JIS_X0201",
    "ISO IR87" -> "x-JIS0208",
    "ISO IR159" -> "JIS_X0212-1990",
    "GB 18030-2000" -> "GB18030",
    "CNS 11643-1992" -> "EUC_TW",
    "BIG-5" -> "Big5",
    "UNICODE UTF-8" -> "UTF8",
    "UNICODE UTF-16" -> "UTF-16"
  )

}

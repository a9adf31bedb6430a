/*
 * Holds shared HL7 schema definitions: string keys for segment and field identifiers, accessors
 * that pull fixed-position components out of MSH and ERR segment definitions, a lookup for segment
 * references in a structure heading, a generic segment layout for unrecognized segments, and a
 * character-set name table. Nothing here is mutable, so it keeps no state between calls. The MSH
 * accessors take the Segment that mshSegment extracts from a Structure, so callers resolve the
 * segment first and then index into it.
 */
package com.garletia.flatfile._1._3._0.lib.schema.hl7

import scala.annotation.tailrec
import com.garletia.flatfile._1._3._0.lib.schema.model._

object HL7SchemaDefs {
  import Usage._

  // Common HL7 tags of interest
  val mshKey = "MSH";
  val errsKey = "ERR";
  /**
   * These three keys name the extension segment group and the fields recorded for each unknown
   * segment. They sit beside the MSH and ERR tag keys.
   */
  val extensionSegsKey = "ExtensionSegs"
  val extensionIdent = "Ident"
  val extensionPosition = "Position"

  // MSH-2, encoding characters
  val mshEncodingCharsKey = "MSH-02"

  // MSH-10
  val mshControlKey = "MSH-10"
  // MSH-7-1
  val mshDateTimeKey = "MSH-07-01"
  // for finding the message type
  val mshMessageTypeKey = "MSH-09"
  // for determining structure
  val mshStructureCodeKey = "MSH-09-01"
  // the event code from MSH-9-2
  val mshEventCodeKey = "MSH-09-02"
  // MSH-9-3, message structure
  val mshStructureIdKey = "MSH-09-03"
  // MSH-11-1
  val msgProcessingIdKey = "MSH-11-01"
  // MSH-18
  val mshCharsetKey = "MSH-18"
  // MSA-1
  val msaAcknowledgmentCodeKey = "MSA-01"
  // MSA-2
  val msaMessageControlIdKey = "MSA-02"
  // MSA-3
  val msaTextMessage = "MSA-03"

  /**
   * Every element position in compExtension reuses this single ST element, so all extension values
   * share one type.
   */
  val elemST400 = Element("ST", "", HL7Formats.buildType("ST", 1, 400))

  /**
   * Only the first item of the heading is inspected. A missing heading makes get throw
   * NoSuchElementException, and an empty item list makes head throw.
   */
  def mshSegment(struct: Structure): Segment = struct.heading.get.items.head match {
    case ref: ReferenceComponent => ref.segment
    // A first item that is not a segment reference, such as a group, is rejected even if an MSH
    // reference appears later in the heading.
    case _ => throw new IllegalArgumentException(s"MSH segment not defined in structure ${struct.name}")
  }

  def mshStructure(msh: Segment): SegmentComponent = {
    // The index is zero-based, so 8 selects the ninth entry in the segment's component list. A
    // segment with fewer components throws IndexOutOfBoundsException, and the same holds for the
    // other MSH accessors.
    msh.components(8)
  }

  def mshVersion(msh: Segment): SegmentComponent = {
    msh.components(11)
  }

  def mshSendingApplication(msh: Segment): SegmentComponent = {
    msh.components(2)
  }

  def mshSendingFacility(msh: Segment): SegmentComponent = {
    msh.components(3)
  }

  def mshReceivingApplication(msh: Segment): SegmentComponent = {
    msh.components(4)
  }

  def mshReceivingFacility(msh: Segment): SegmentComponent = {
    msh.components(5)
  }

  // Note: this only finds the first reference that is a direct member of the structure heading.
  def findRef(tag: String, struct: Structure): Option[ReferenceComponent] = {
    @tailrec
    def findr(rem: List[StructureComponent]): Option[ReferenceComponent] = rem match {
      // Only segment references whose tag matches are accepted, and the first one in list order
      // wins. Nested groups are skipped, not searched.
      case (head: ReferenceComponent) :: rest if head.segment.tag == tag => Some(head)
      case _ :: rest => findr(rest)
      // An empty or exhausted list yields None.
      case _ => None
    }
    // A structure without a heading throws here rather than returning None.
    findr(struct.heading.get.items)
  }

  /**
   * The cast throws ClassCastException if the first ERR component is not a composite. The other
   * ERR accessors that cast share this rule.
   */
  def errCodeLoc(err: Segment): BaseCompositeComponent = err.components(0).asInstanceOf[BaseCompositeComponent]
  def codeIdentifyingError(err: Segment): BaseCompositeComponent =
    // This takes the fourth component, index 3, inside the composite of ERR's first component.
    errCodeLoc(err).composite.components(3).asInstanceOf[BaseCompositeComponent]

  def errLocation(err: Segment): BaseCompositeComponent = err.components(1).asInstanceOf[BaseCompositeComponent]
  def errHL7ErrorCode(err: Segment): BaseCompositeComponent = err.components(2).asInstanceOf[BaseCompositeComponent]
  /**
   * No cast is made here, so the component is returned whatever its concrete type.
   */
  def errSeverity(err: Segment): SegmentComponent = err.components(3)

  // Generic composite and segment used for unknown extension segments.
  val compExtension =
    // There are nine optional ST positions, numbered 1 to 9, each with an empty key.
    Composite(
      "X",
      "Unknown extension",
      List(
        DelimitedElementComponent(elemST400, None, "", 1, OptionalUsage, 1),
        DelimitedElementComponent(elemST400, None, "", 2, OptionalUsage, 1),
        DelimitedElementComponent(elemST400, None, "", 3, OptionalUsage, 1),
        DelimitedElementComponent(elemST400, None, "", 4, OptionalUsage, 1),
        DelimitedElementComponent(elemST400, None, "", 5, OptionalUsage, 1),
        DelimitedElementComponent(elemST400, None, "", 6, OptionalUsage, 1),
        DelimitedElementComponent(elemST400, None, "", 7, OptionalUsage, 1),
        DelimitedElementComponent(elemST400, None, "", 8, OptionalUsage, 1),
        DelimitedElementComponent(elemST400, None, "", 9, OptionalUsage, 1)),
      Nil,
      0)
  val segExtension =
    // There are twenty optional fields keyed XXX-01 to XXX-20. Each reuses compExtension, so every
    // field has the same nine-position layout.
    Segment(
      "XXX",
      "Unknown extension segment",
      List(
        DelimitedCompositeComponent(compExtension, None, "XXX-01", 1, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-02", 2, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-03", 3, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-04", 4, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-05", 5, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-06", 6, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-07", 7, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-08", 8, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-09", 9, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-10", 10, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-11", 11, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-12", 12, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-13", 13, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-14", 14, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-15", 15, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-16", 16, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-17", 17, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-18", 18, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-19", 19, OptionalUsage, 1),
        DelimitedCompositeComponent(compExtension, None, "XXX-20", 20, OptionalUsage, 1)),
      Nil)

  // Conversion from HL7 defined encoding into Java.
  val charEncodings = Map(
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

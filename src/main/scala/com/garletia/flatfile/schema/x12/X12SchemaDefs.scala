/*
 * Builds the X12 envelope segments (ISA/IEA, GS/GE, ST/SE) as Segment values from short element
 * tables, and names the keys under which the writer reads and writes their element values. The
 * segment helper turns each (name, type, min, max, usage) tuple into a delimited element component
 * at its position, and every key constant names one of those elements by tag and position, for
 * example ISA13 for the thirteenth ISA entry, the Interchange Control Number.
 */
package com.garletia.flatfile.schema.x12

import com.garletia.flatfile.lexical.x12.X12Constants
import com.garletia.flatfile.schema.model._

/**
 * Keys and segment definitions of the X12 envelope (ISA/IEA, GS/GE, ST/SE), the same for X12 and
 * HIPAA: element keys are the tag and the two-digit position.
 */
object X12SchemaDefs {
  /** Root key of the map version key -> set id -> list of set maps. */
  val transactionsMap = "Transactions"
  /** Key of the ST map in a set map (and of the ST defaults in a root map to write). */
  val setKey = "SetHeader"

  /**
   * ISA05 to ISA08 are the sender and receiver qualifier and ID pairs, the fifth to eighth entries
   * of ISASegment; the two separator elements, ISA11 and ISA16, get no key here.
   */
  val interSenderQualKey = "ISA05"
  val interSenderInfoKey = "ISA06"
  val interReceiverQualKey = "ISA07"
  val interReceiverInfoKey = "ISA08"
  val interDateKey = "ISA09"
  val interTimeKey = "ISA10"
  val interControlVersionKey = "ISA12"
  val interControlNumberHeaderKey = "ISA13"
  val interAckRequestedKey = "ISA14"
  val interUsageIndicatorKey = "ISA15"
  /**
   * IEA01 and IEA02 follow the two IEASegment entries: the count of included groups and the
   * repeated interchange control number.
   */
  val interNumberOfGroupsKey = "IEA01"
  val interControlNumberTrailerKey = "IEA02"

  /**
   * GS01 to GS08 follow GSSegment in order, and GE01 and GE02 follow GESegment, which repeats the
   * group control number of GS06.
   */
  val groupFunctionalIdentifierKey = "GS01"
  val groupApplicationSenderKey = "GS02"
  val groupApplicationReceiverKey = "GS03"
  val groupDateKey = "GS04"
  val groupTimeKey = "GS05"
  val groupControlNumberHeaderKey = "GS06"
  val groupResponsibleAgencyKey = "GS07"
  val groupVersionReleaseIndustryKey = "GS08"
  val groupNumberOfSetsKey = "GE01"
  val groupControlNumberTrailerKey = "GE02"

  /**
   * ST02 and SE02 both carry the set control number; ST03 is the only optional element in all
   * these envelope tables.
   */
  val setIdentifierCodeKey = "ST01"
  val setControlNumberHeaderKey = "ST02"
  val setImplementationConventionKey = "ST03"
  val setNumberOfSegmentsKey = "SE01"
  val setControlNumberTrailerKey = "SE02"

  /** A segment from (name, type, min, max, usage) per element, keys by tag and position. */
  def segment(tag: String, name: String, form: EdiForm, elems: (String, String, Int, Int, Usage)*): Segment =
    // zipWithIndex counts from zero, so i + 1 gives the one-based position used both in the key
    // and in the component; the third tuple of a table sits at position 3.
    Segment(tag, name, elems.toList.zipWithIndex.map { case ((nm, typ, min, max, use), i) =>
      val key = form.keyName(tag, "", nm, i + 1)
      // The element type comes from X12Constants.buildType with the tuple's type code and length
      // range, and the same key serves as the element's id and the component's key.
      DelimitedElementComponent(Element(key, nm, X12Constants.buildType(typ, min, max)), None, key, i + 1, use, 1)
    }, Nil)

  /**
   * Short aliases so that each table tuple can give its usage in one letter.
   */
  private val M = MandatoryUsage
  private val O = OptionalUsage

  /**
   * Every ISA element has equal minimum and maximum length, so the segment is fixed width; both
   * the sender and the receiver ID are exactly 15 characters.
   */
  val ISASegment: Segment = segment("ISA", "Interchange Control Header", X12,
    ("Authorization Information Qualifier", "ID", 2, 2, M), ("Authorization Information", "AN", 10, 10, M),
    ("Security Information Qualifier", "ID", 2, 2, M), ("Security Information", "AN", 10, 10, M),
    ("Interchange ID Qualifier", "ID", 2, 2, M), ("Interchange Sender ID", "AN", 15, 15, M),
    ("Interchange ID Qualifier", "ID", 2, 2, M), ("Interchange Receiver ID", "AN", 15, 15, M),
    ("Interchange Date", "DT", 6, 6, M), ("Interchange Time", "TM", 4, 4, M),
    ("Repetition Separator", "AN", 1, 1, M), ("Interchange Control Version Number", "ID", 5, 5, M),
    ("Interchange Control Number", "N0", 9, 9, M), ("Acknowledgment Requested", "ID", 1, 1, M),
    ("Interchange Usage Indicator", "ID", 1, 1, M), ("Component Element Separator", "AN", 1, 1, M))
  val IEASegment: Segment = segment("IEA", "Interchange Control Trailer", X12,
    ("Number of Included Functional Groups", "N0", 1, 5, M), ("Interchange Control Number", "N0", 9, 9, M))
  val GSSegment: Segment = segment("GS", "Functional Group Header", X12,
    ("Functional Identifier Code", "ID", 2, 2, M), ("Application Sender's Code", "AN", 2, 15, M),
    ("Application Receiver's Code", "AN", 2, 15, M), ("Date", "DT", 8, 8, M), ("Time", "TM", 4, 8, M),
    ("Group Control Number", "N0", 1, 9, M), ("Responsible Agency Code", "ID", 1, 2, M),
    ("Version / Release / Industry Identifier Code", "AN", 1, 12, M))
  val GESegment: Segment = segment("GE", "Functional Group Trailer", X12,
    ("Number of Transaction Sets Included", "N0", 1, 6, M), ("Group Control Number", "N0", 1, 9, M))
  val STSegment: Segment = segment("ST", "Transaction Set Header", X12,
    ("Transaction Set Identifier Code", "ID", 3, 3, M), ("Transaction Set Control Number", "AN", 4, 9, M),
    ("Implementation Convention Reference", "AN", 1, 35, O))
  val SESegment: Segment = segment("SE", "Transaction Set Trailer", X12,
    ("Number of Included Segments", "N0", 1, 10, M), ("Transaction Set Control Number", "AN", 4, 9, M))
}

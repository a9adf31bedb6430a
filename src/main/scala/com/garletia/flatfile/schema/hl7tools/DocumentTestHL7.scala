/*
 * Parses an HL7 message into a ValueMap with a schema-driven parser, swaps the MSH sender and
 * receiver fields in that map, and writes either the whole message or its ACK part back to text.
 * The companion object builds elements, composites and segments by hand and assembles them into
 * ACK structures tagged with HL7 versions 2.1, 2.2, 2.3 and 2.5, plus a variant whose MSH
 * application and facility fields are plain text. Its factory methods pick a structure from the
 * schema, resolve its MSH segment, and build a matching parser config, writer config and envelope
 * handler. prepareOutput returns Unit, so its only effect is on the map passed in, and it must run
 * before printDoc or printAck for the swap to appear in the output.
 */
package com.garletia.flatfile.schema.hl7tools

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.util.HashMap
import java.util.regex.Pattern

import com.garletia.flatfile.lexical.EdiConstants
import com.garletia.flatfile.schema.SchemaJavaValues
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema._
import com.garletia.flatfile.schema.hl7._
import com.garletia.flatfile.schema.hl7.HL7Formats._
import com.garletia.flatfile.schema.hl7.HL7SchemaDefs._
import com.garletia.flatfile.schema.hl7.HL7

import scala.util.{Failure, Success}

/**
 * Holds one schema, the id of the structure to print, and the parser and writer configurations.
 * Its only field beyond the constructor arguments is the cached structure, so one instance can
 * parse and print any number of messages.
 */
class DocumentTestHL7(schema: EdiSchema,
                     structId: String,
                     inConfig: HL7ParserConfig,
                     outConfig: HL7WriterConfig,
                     handler: HL7EnvelopeHandler) extends UtilityBase {

  /**
   * Resolved on the first call to printDoc, and used nowhere else. If structId is absent from
   * schema.structures, the lookup fails at that call rather than at construction. The factory
   * methods look the same id up earlier, so an instance built through them fails sooner.
   */
  lazy val structSchema = schema.structures(structId)

  /**
   * Reads one HL7 message from the stream with this instance's envelope handler and parser config
   * and returns the top-level value map. The parser's Try is unwrapped: Success yields the map,
   * and Failure rethrows the original exception unchanged, so callers see the parser's own
   * exception type and not a wrapper.
   */
  def parse(is: InputStream): ValueMap = {
    val parser = new HL7SchemaParser(is, null, handler, inConfig)
    parser.parse() match {
      case Success(x) => x
      case Failure(e) => throw e
    }
  }

  // Swaps the sending and receiving application and facility in the MSH data.
  def prepareOutput(map: ValueMap): Unit = {
    swap(outConfig.mshSendingApplication.key, outConfig.mshReceivingApplication.key, map)
    swap(outConfig.mshSendingFacility.key, outConfig.mshReceivingFacility.key, map)
  }

  /**
   * Writes the map against this instance's own structure and returns the text. Output is buffered
   * in memory, then decoded using the charset named in the writer config. If the write fails, get
   * throws and nothing is returned.
   */
  def printDoc(map: ValueMap): String = {
    val out = new ByteArrayOutputStream()

    // A new number provider is created on each call instead of being shared across calls or
    // instances.
    val writer = new HL7SchemaWriter(out, structSchema, new DefaultHL7NumberProvider(), outConfig)

    // Try.get rethrows a write failure, and any partial bytes already in out are dropped along
    // with the buffer.
    writer.write(map).get

    // Decoding by charset name ties the returned text to the same charset object that the writer
    // config carries.
    out.toString(outConfig.charSet.name)
  }
  /**
   * Writes only the ACK part of the map, always with the companion's version 2.5 ACK structure,
   * whatever version the parsed message had. The ACK data must already sit in the map as a nested
   * map under the ACK structure's ident. It is then rewrapped in a fresh root map, so nothing else
   * in the original map reaches the writer.
   */
  def printAck(map: ValueMap): String = {
    val out = new ByteArrayOutputStream()

    // FIXME: take the version out of the map?
    val writer = new HL7SchemaWriter(out, DocumentTestHL7.msg25ACK,
      new DefaultHL7NumberProvider(), outConfig)

    // The caller must have placed the ACK data in map under this ident. How a missing entry is
    // reported is left to getRequiredValueMap.
    val ackmap = getRequiredValueMap(DocumentTestHL7.msg25ACK.ident, map)

    // The root pairs a structure id with a data map, both stored under SchemaJavaValues keys.
    val rootmap = new HashMap[String, Object]()
    rootmap.put(SchemaJavaValues.structureId, DocumentTestHL7.msg25ACK.ident)
    val datamap = new HashMap[String, Object]
    // datamap is attached before it is filled. The later put still shows through because the root
    // holds this same HashMap instance.
    rootmap.put(SchemaJavaValues.dataKey, datamap)
    // Keyed by the same ident as the structure id, so the writer finds the ACK data under the name
    // of the structure it is writing.
    datamap.put(DocumentTestHL7.msg25ACK.ident, ackmap)

    // As in printDoc, a failed write is rethrown by get, and the buffer is decoded with the writer
    // config's charset.
    writer.write(rootmap).get
    out.toString(outConfig.charSet.name)
  }
}
/**
 * Shared, immutable schema definitions for HL7 ACK messages, plus factory methods that build
 * DocumentTestHL7 instances from a schema.
 */
object DocumentTestHL7 {

  /**
   * Element definitions reused by the composites and segments below. Each pairs an element name
   * with a type from buildType. elemDTM24 is the only one whose first numeric argument is neither
   * 0 nor 1: it passes 4 and 24.
   */
  val elemDTM24 = Element("DTM", "", buildType("DTM", 4, 24))
  /**
   * elemID1 and elemST1 are built from identical arguments, but they are separate values and not
   * aliases of each other.
   */
  val elemID1 = Element("ST","", buildType("ST",1,1))
  val elemID2 = Element("ST","", buildType("ST",1,2))
  val elemID3 = Element("ST","", buildType("ST",1,3))
  val elemID9 = Element("ST","", buildType("ST",1,7))
  val elemID10 = Element("ST","", buildType("ST",1,10))
  val elemID16 = Element("ST","", buildType("ST",1,16))
  val elemID30 = Element("ST","", buildType("ST",1,30))
  val elemNM15 = Element("NM","", buildType("NM",1,16))
  val elemST1 = Element("ST","", buildType("ST",1,1))
  val elemST4 = Element("ST","", buildType("ST",1,4))
  /**
   * Built with 1 and 9999, and used only for the four free-text MSH-03 to MSH-06 fields of
   * segMSHCustom.
   */
  val elemSTCustom = Element("ST","", buildType("ST",1,9999))
  val elemST20 = Element("ST","", buildType("ST",1,20))
  val elemST40 = Element("ST","", buildType("ST",1,40))
  val elemST100 = Element("ST","", buildType("ST",1,100))
  val elemST180 = Element("ST","", buildType("ST",1,180))
  val elemST400 = Element("ST","", buildType("ST",1,400))
  /**
   * Carries the element name TX and the description Text Data, but its type is built with the ST
   * code. It is used for SFT-05.
   */
  val elemTX1024 = Element("TX", "Text Data",buildType("ST",1,1024))
  val elemVaries = Element("varies","varies",buildType("ST",0,0))

  /**
   * CE composite with six optional components, all using elemST100. It is reused for ELD-04 in
   * both ELD composites, for VID-02 and VID-03, for MSA-06, and for MSH-19 in every header
   * segment.
   */
  val compCE250 = Composite("CE","Coded Element",
    DelimitedElementComponent(elemST100,Some("Identifier"),"CE-01",1,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemST100,Some("Text"),"CE-02",2,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemST100,Some("Name of Coding System"),"CE-03",3,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemST100,Some("Alternate Identifier"),"CE-04",4,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemST100,Some("Alternate Text"),"CE-05",5,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemST100,Some("Name of Alternate Coding System"),"CE-06",6,Usage.OptionalUsage,1) ::
    Nil, Nil,250)

  /**
   * CWE composite with nine components. Only CWE-07 is conditional; the rest are optional. It is
   * used four times in segERR25 (ERR-03, ERR-05, ERR-10 and ERR-11) and nowhere else.
   */
  val compCWE705 = new Composite("CWE","Coded with Exceptions",List(
      DelimitedElementComponent(elemST400, Some("Identifier"), "CWE-01", 1, Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST400, Some("Text"), "CWE-02", 2, Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID30,Some("Name of Coding System"), "CWE-03", 3,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST400,Some("Alternate Identifier"), "CWE-04",4,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST400,Some("Alternate Text"), "CWE-05",5,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID30,Some("Name of Alternate Coding System"), "CWE-06",6,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST100,Some("Coding System Version ID"), "CWE-07",7,Usage.ConditionalUsage,1),
      DelimitedElementComponent(elemST100,Some("Alternate Coding System Version ID"), "CWE-08",8,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST400,Some("Original Text"), "CWE-09",9,Usage.OptionalUsage,1)
    ), Nil,705)

  /**
   * EI composite: EI-01 and EI-02 are optional, EI-03 and EI-04 are conditional, and all four use
   * elemST400. It serves only as MSH-21 in segMSH25 and segMSHCustom.
   */
  val compEI427 = Composite("EI","Entity Identifier",
    DelimitedElementComponent(elemST400,Some("Entity Identifier"),"EI-01",1,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemST400,Some("Namespace ID"),"EI-02",2,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemST400,Some("Universal ID"),"EI-03",3,Usage.ConditionalUsage,1) ::
    DelimitedElementComponent(elemST400,Some("Univseral ID Type"),"EI-04",4,Usage.ConditionalUsage,1) ::
    Nil, Nil,427)

  /**
   * ERL composite whose first two components are mandatory. ERL-02 through ERL-06 share elemNM15.
   * It is used as ERR-02 of segERR25.
   */
  val compERL18 = Composite("ERL","Error Location",
    DelimitedElementComponent(elemST4,Some("Segment ID"),"ERL-01",1,Usage.MandatoryUsage,1) ::
    DelimitedElementComponent(elemNM15,Some("Segment Sequence"),"ERL-02",2,Usage.MandatoryUsage,1) ::
    DelimitedElementComponent(elemNM15,Some("Field Position"),"ERL-03",3,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemNM15,Some("Field Repetition"),"ERL-04",4,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemNM15,Some("Component Number"),"ERL-05",5,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemNM15,Some("Sub-Component Number"),"ERL-06",6,Usage.OptionalUsage,1) ::
    Nil, Nil,18)

  /**
   * HD composite with three ST components whose types are built inline with differing sizes
   * instead of coming from shared elements. It backs MSH-03 to MSH-06 in the 2.1 to 2.4 headers,
   * and XON-06 and XON-08.
   */
  val compHD180 = Composite("HD","Hierarchic Designator",
    DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 20)), Some("Namespace ID"), "HD-01", 1, Usage.OptionalUsage, 1) ::
    DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 200)), Some("Universal ID"), "HD-02", 2, Usage.ConditionalUsage, 1) ::
    DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 20)), Some("Universal ID Type"),"HD-03", 3,Usage.ConditionalUsage,1) ::
    Nil, Nil,180)

  /**
   * Repeats compHD180 exactly except for the final integer. It is used only for MSH-03 to MSH-06
   * of segMSH25.
   */
  val compHD227 = Composite("HD","Hierarchic Designator",
    DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 20)), Some("Namespace ID"), "HD-01", 1, Usage.OptionalUsage, 1) ::
    DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 200)), Some("Universal ID"), "HD-02", 2, Usage.ConditionalUsage, 1) ::
    DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 20)), Some("Universal ID Type"),"HD-03", 3,Usage.ConditionalUsage,1) ::
    Nil, Nil,227)

  /**
   * Two-component message type whose component ids carry the CM_MSG prefix. It backs CM_MSH-09 of
   * segMSH22.
   */
  val compMSG22 = Composite("MSG","Message Type",
    DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 20)),Some("Message Code"), "CM_MSG-01", 1,Usage.MandatoryUsage,1) ::
    DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 10)),Some("Trigger Event"), "CM_MSG-02", 2,Usage.OptionalUsage,1) ::
    Nil, Nil,0)
   // Built with the same arguments as compMSG22, and backs CM_MSH-09 of segMSH23.
   val compMSG23 = Composite("MSG","Message Type",
    DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 20)),Some("Message Code"), "CM_MSG-01", 1,Usage.MandatoryUsage,1) ::
      DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 10)),Some("Trigger Event"), "CM_MSG-02", 2,Usage.OptionalUsage,1) ::
      Nil, Nil,0)
  /**
   * Three-component message type that adds Message Structure and uses MSG- prefixed ids. It is
   * MSH-09 of segMSH24, segMSH25 and segMSHCustom.
   */
  val compMSG = Composite("MSG","Message Type",
    DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 20)),Some("Message Code"), "MSG-01", 1,Usage.MandatoryUsage,1) ::
      DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 10)),Some("Trigger Event"), "MSG-02", 2,Usage.OptionalUsage,1) ::
      DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 30)),Some("Message Structure"), "MSG-03", 3,Usage.OptionalUsage,1) ::
      Nil, Nil,0)

  /**
   * PT composite with two optional components sharing elemID3. It is MSH-11 in every header
   * segment.
   */
  val compPT3 = Composite("PT","Processing Type",
    DelimitedElementComponent(elemID3,Some("Processing ID"),"PT-01",1,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemID3,Some("Processing Mode"),"PT-02",2,Usage.OptionalUsage,1) ::
    Nil, Nil,3)

  /**
   * TS composite: a mandatory time using elemDTM24 and an optional precision. It is used for
   * MSH-07 in every header and for SFT-06.
   */
  val compTS26 = Composite("TS","Time Stamp",
    DelimitedElementComponent(elemDTM24,Some("Time"),"TS-01",1,Usage.MandatoryUsage,1) ::
    DelimitedElementComponent(elemID16,Some("Degree of Precision"),"TS-02",2,Usage.OptionalUsage,1) ::
    Nil, Nil,26)

  /**
   * XTN composite with twelve components. XTN-05 to XTN-08 are numeric elements built inline, each
   * with its own size, and only XTN-12 is conditional. It is used as ERR-12.
   */
  val compXTN652 = Composite("XTN","Extended Telecommunication Number",
    List(
      DelimitedElementComponent(elemST40,Some("Telephone Number"),"XTN-01",1,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID16,Some("Telecommunication Use Code"),"XTN-02",2,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID16,Some("Telecommunication Equipment Type"),"XTN-03",3,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST100,Some("Email Address"),"XTN-04",4,Usage.OptionalUsage,1),
      DelimitedElementComponent(Element("NM", "", buildType("NM", 1, 2)), Some("Country Code"),"XTN-05",5,Usage.OptionalUsage,1),
      DelimitedElementComponent(Element("NM", "", buildType("NM", 1, 4)), Some("Area/City Code"),"XTN-06",6,Usage.OptionalUsage,1),
      DelimitedElementComponent(Element("NM", "", buildType("NM", 1, 10)), Some("Local Number"),"XTN-07",7,Usage.OptionalUsage,1),
      DelimitedElementComponent(Element("NM", "", buildType("NM", 1, 8)), Some("Extension"),"XTN-08",8,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST400,Some("Any Text"),"XTN-09",9,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST20,Some("Extension Prefix"),"XTN-10",10,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST20,Some("Speed Dial Code"),"XTN-11",11,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST100,Some("Unformatted Telephone Number"),"XTN-12",12,Usage.ConditionalUsage,1)
    ), Nil,652)

  /**
   * ELD composite whose fourth component nests compCE250, giving a composite within a composite.
   * It is ERR-01 of the 2.1 to 2.4 ERR segments.
   */
  val compELD80 = Composite("ELD","Error Location and Description",
    DelimitedElementComponent(elemID30,Some("Segment ID"),"ELD-01",1,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemNM15,Some("Segment Sequence"),"ELD-02",2,Usage.OptionalUsage,1) ::
    DelimitedElementComponent(elemNM15,Some("Field Position"),"ELD-03",3,Usage.OptionalUsage,1) ::
    DelimitedCompositeComponent(compCE250,Some("Code Identifying Error"),"ELD-04",4,Usage.OptionalUsage,1) ::
    Nil, Nil,80)

  /**
   * Same components as compELD80 except for the final integer. It is used only by ERR-01 of
   * segERR25.
   */
  val compELD493 = Composite("ELD","Error Location and Description",
    DelimitedElementComponent(elemID30,Some("Segment ID"),"ELD-01",1,Usage.OptionalUsage,1) ::
      DelimitedElementComponent(elemNM15,Some("Segment Sequence"),"ELD-02",2,Usage.OptionalUsage,1) ::
      DelimitedElementComponent(elemNM15,Some("Field Position"),"ELD-03",3,Usage.OptionalUsage,1) ::
      DelimitedCompositeComponent(compCE250,Some("Code Identifying Error"),"ELD-04",4,Usage.OptionalUsage,1) ::
      Nil, Nil,493)

  /**
   * VID composite: a version id element followed by two nested CE composites, all optional. It is
   * MSH-12 of every header.
   */
  val compVID60 = Composite("VID","Version Identifier",
    DelimitedElementComponent(elemID30,Some("Version ID"),"VID-01",1,Usage.OptionalUsage,1) ::
    DelimitedCompositeComponent(compCE250,Some("Inernationalization Code"),"VID-02",2,Usage.OptionalUsage,1) ::
    DelimitedCompositeComponent(compCE250,Some("International Version ID"),"VID-03",3,Usage.OptionalUsage,1) ::
    Nil, Nil,0)

  /**
   * XON composite with ten components, where XON-06 and XON-08 nest compHD180. It is the only
   * component type of SFT-01 in every SFT segment.
   */
  val compXON567 = Composite("XON","Extended Composite Name and Identification Number for Organizations",
    List(
      DelimitedElementComponent(elemST400,Some("Organization Name"),"XON-01",1,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID30,Some("Organization Name Type Code"),"XON-02",2,Usage.OptionalUsage,1),
      DelimitedElementComponent(Element("NM", "", buildType("NM", 1, 40)), Some("ID Number"),"XON-03",3,Usage.OptionalUsage,1),
      DelimitedElementComponent(Element("NM", "", buildType("NM", 1, 4)), Some("Check Digit"),"XON-04",4,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID30,Some("Check Digit Scheme"),"XON-05",5,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Assigning Authority"),"XON-06",6,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID30,Some("Identifier Type Code"),"XON-07",7,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Assigning Facility"),"XON-08",8,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID30,Some("Name Representation Code"),"XON-09",9,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST100,Some("Organization Identifier"),"XON-10",10,Usage.OptionalUsage,1)
    ), Nil,0)

  /**
   * The 2.1 to 2.4 ERR segments are built from identical arguments, each holding a single optional
   * ELD component. segERR21, segERR22 and segERR23 are referenced by the ACK structure of the
   * matching version.
   */
  val segERR21 = Segment("ERR","Error",
    DelimitedCompositeComponent(compELD80,Some("Error Location and Description"),"ERR-01",1,Usage.OptionalUsage,0) ::
      Nil,
    Nil)

  val segERR22 = Segment("ERR","Error",
    DelimitedCompositeComponent(compELD80,Some("Error Location and Description"),"ERR-01",1,Usage.OptionalUsage,0) ::
      Nil,
    Nil)

  val segERR23 = Segment("ERR","Error",
    DelimitedCompositeComponent(compELD80,Some("Error Location and Description"),"ERR-01",1,Usage.OptionalUsage,0) ::
      Nil,
    Nil)

  val segERR24 = Segment("ERR","Error",
    DelimitedCompositeComponent(compELD80,Some("Error Location and Description"),"ERR-01",1,Usage.OptionalUsage,0) ::
      Nil,
    Nil)

  /**
   * Version 2.5 ERR with twelve components. Only ERR-03 (a CWE) and ERR-04 (severity) are
   * mandatory. It is shared by msg25ACK and msgCustom.
   */
  val segERR25 = Segment("ERR","Error",
    List(
      DelimitedCompositeComponent(compELD493,Some("Error Location and Description"),"ERR-01",1,Usage.OptionalUsage,0),
      DelimitedCompositeComponent(compERL18,Some("Error Location"),"ERR-02",2,Usage.OptionalUsage,0),
      DelimitedCompositeComponent(compCWE705,Some("HL7 Error Code"),"ERR-03",3,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemID2,Some("Severity"),"ERR-04",4,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compCWE705,Some("Application Error Code"),"ERR-05",5,Usage.OptionalUsage,1),
      DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 80)), Some("Application Error Parameter"), "ERR-06",6,Usage.OptionalUsage,0),
      DelimitedElementComponent(Element("TX", "Text Data",buildType("ST",1,2048)),Some("Diagnostic Information"),"ERR-07",7,Usage.OptionalUsage,1),
      DelimitedElementComponent(Element("TX", "Text Data",buildType("ST",1,250)),Some("User Message"),"ERR-08",8,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST20,Some("Inform Person Indicator"),"ERR-09",9,Usage.OptionalUsage,0),
      DelimitedCompositeComponent(compCWE705,Some("Override Type"),"ERR-10",10,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compCWE705,Some("Override Reason Code"),"ERR-11",11,Usage.OptionalUsage,0),
      DelimitedCompositeComponent(compXTN652,Some("Help Desk Contact Point"),"ERR-12",12,Usage.OptionalUsage,0)
    ),
    Nil)

  /**
   * MSA is shared by every ACK structure, whatever its version. MSA-01 and MSA-02 are mandatory,
   * and MSA-05 is the only component in these definitions marked UnusedUsage.
   */
  val segMSA = Segment("MSA","Message Acknowledgment",
    DelimitedElementComponent(elemID2,Some("Acknowledgment Code"),"MSA-01",1,Usage.MandatoryUsage,1) ::
      DelimitedElementComponent(elemST20,Some("Message Control ID"),"MSA-02",2,Usage.MandatoryUsage,1) ::
      DelimitedElementComponent(Element("ST", "", buildType("ST", 1, 80)), Some("Text Message"), "MSA-03",3,Usage.OptionalUsage,1) ::
      DelimitedElementComponent(elemNM15,Some("Expected Sequence Number"),"MSA-04",4,Usage.OptionalUsage,1) ::
      DelimitedElementComponent(elemID1,Some("Delayed Acknowledgment Type"),"MSA-05",5,Usage.UnusedUsage,1) ::
      DelimitedCompositeComponent(compCE250,Some("Error Condition"),"MSA-06",6,Usage.OptionalUsage,1) ::
      Nil,
    Nil)

  /**
   * 2.1 header. MSH-01 and MSH-02 carry no display name (None), and MSH-09 is the plain element
   * elemID9 instead of a composite. The mandatory fields, here and in every later header, are
   * MSH-01, 02, 07, 09, 10, 11 and 12.
   */
  val segMSH21 = Segment("MSH","Message Header",
    List(
      DelimitedElementComponent(elemST1,None,"MSH-01",1,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST4,None,"MSH-02",2,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Sending Application"), "MSH-03",3,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Sending Facility"), "MSH-04",4,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Receiving Application"), "MSH-05",5,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Receiving Facility"), "MSH-06",6,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compTS26,Some("Date/Time of Message"),"MSH-07",7,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST40, Some("Security"),"MSH-08",8,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID9,Some("Processing ID"),"MSH-09",9,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST20,Some("Message Control ID"),"MSH-10",10,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compPT3,Some("Processing ID"),"MSH-11",11,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compVID60,Some("Version ID"),"MSH-12",12,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemNM15,Some("Sequence Number"),"MSH-13",13,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST180,Some("Continuation Pointer"),"MSH-14",14,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID2,Some("Accept Acknowledgment Type"),"MSH-15",15,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID2,Some("Application Acknowledgment Type"),"MSH-16",16,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID3,Some("Country Code"),"MSH-17",17,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID16,Some("Character Set"),"MSH-18",18,Usage.OptionalUsage,0),
      DelimitedCompositeComponent(compCE250,Some("Principal Language of Message"),"MSH-19",19,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST20,Some("Alternate Character Set Handling Scheme"),"MSH-20",20,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID10,Some("Conformance Statement ID"),"MSH-21",21,Usage.OptionalUsage,0)
    ),
    Nil)

  /**
   * Same as segMSH21 except MSH-09, which becomes the compMSG22 composite under the id CM_MSH-09.
   */
  val segMSH22 = Segment("MSH","Message Header",
    List(
      DelimitedElementComponent(elemST1,None,"MSH-01",1,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST4,None,"MSH-02",2,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Sending Application"), "MSH-03",3,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Sending Facility"), "MSH-04",4,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Receiving Application"), "MSH-05",5,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Receiving Facility"), "MSH-06",6,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compTS26,Some("Date/Time of Message"),"MSH-07",7,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST40, Some("Security"),"MSH-08",8,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compMSG22,Some("Message Type"),"CM_MSH-09",9,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST20,Some("Message Control ID"),"MSH-10",10,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compPT3,Some("Processing ID"),"MSH-11",11,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compVID60,Some("Version ID"),"MSH-12",12,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemNM15,Some("Sequence Number"),"MSH-13",13,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST180,Some("Continuation Pointer"),"MSH-14",14,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID2,Some("Accept Acknowledgment Type"),"MSH-15",15,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID2,Some("Application Acknowledgment Type"),"MSH-16",16,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID3,Some("Country Code"),"MSH-17",17,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID16,Some("Character Set"),"MSH-18",18,Usage.OptionalUsage,0),
      DelimitedCompositeComponent(compCE250,Some("Principal Language of Message"),"MSH-19",19,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST20,Some("Alternate Character Set Handling Scheme"),"MSH-20",20,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID10,Some("Conformance Statement ID"),"MSH-21",21,Usage.OptionalUsage,0)
    ),
    Nil)

  /**
   * Same as segMSH22 but uses compMSG23 for CM_MSH-09.
   */
  val segMSH23 = Segment("MSH","Message Header",
    List(
      DelimitedElementComponent(elemST1,None,"MSH-01",1,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST4,None,"MSH-02",2,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Sending Application"), "MSH-03",3,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Sending Facility"), "MSH-04",4,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Receiving Application"), "MSH-05",5,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Receiving Facility"), "MSH-06",6,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compTS26,Some("Date/Time of Message"),"MSH-07",7,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST40, Some("Security"),"MSH-08",8,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compMSG23,Some("Message Type"),"CM_MSH-09",9,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST20,Some("Message Control ID"),"MSH-10",10,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compPT3,Some("Processing ID"),"MSH-11",11,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compVID60,Some("Version ID"),"MSH-12",12,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemNM15,Some("Sequence Number"),"MSH-13",13,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST180,Some("Continuation Pointer"),"MSH-14",14,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID2,Some("Accept Acknowledgment Type"),"MSH-15",15,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID2,Some("Application Acknowledgment Type"),"MSH-16",16,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID3,Some("Country Code"),"MSH-17",17,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID16,Some("Character Set"),"MSH-18",18,Usage.OptionalUsage,0),
      DelimitedCompositeComponent(compCE250,Some("Principal Language of Message"),"MSH-19",19,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST20,Some("Alternate Character Set Handling Scheme"),"MSH-20",20,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID10,Some("Conformance Statement ID"),"MSH-21",21,Usage.OptionalUsage,0)
    ),
    Nil)

   // Like segMSH23, except MSH-09 switches to the three-component compMSG and its id drops the CM_
   // prefix.
   val segMSH24 = Segment("MSH","Message Header",
    List(
      DelimitedElementComponent(elemST1,None,"MSH-01",1,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST4,None,"MSH-02",2,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Sending Application"), "MSH-03",3,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Sending Facility"), "MSH-04",4,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Receiving Application"), "MSH-05",5,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compHD180,Some("Receiving Facility"), "MSH-06",6,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compTS26,Some("Date/Time of Message"),"MSH-07",7,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST40, Some("Security"),"MSH-08",8,Usage.OptionalUsage,1),
      DelimitedCompositeComponent(compMSG,Some("Message Type"),"MSH-09",9,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemST20,Some("Message Control ID"),"MSH-10",10,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compPT3,Some("Processing ID"),"MSH-11",11,Usage.MandatoryUsage,1),
      DelimitedCompositeComponent(compVID60,Some("Version ID"),"MSH-12",12,Usage.MandatoryUsage,1),
      DelimitedElementComponent(elemNM15,Some("Sequence Number"),"MSH-13",13,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST180,Some("Continuation Pointer"),"MSH-14",14,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID2,Some("Accept Acknowledgment Type"),"MSH-15",15,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID2,Some("Application Acknowledgment Type"),"MSH-16",16,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID3,Some("Country Code"),"MSH-17",17,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID16,Some("Character Set"),"MSH-18",18,Usage.OptionalUsage,0),
      DelimitedCompositeComponent(compCE250,Some("Principal Language of Message"),"MSH-19",19,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemST20,Some("Alternate Character Set Handling Scheme"),"MSH-20",20,Usage.OptionalUsage,1),
      DelimitedElementComponent(elemID10,Some("Conformance Statement ID"),"MSH-21",21,Usage.OptionalUsage,0)
    ),
    Nil)

  /**
   * 2.5 header. It differs from segMSH24 in two places: it uses compHD227 for MSH-03 to MSH-06,
   * and MSH-21 becomes the EI composite compEI427 instead of elemID10.
   */
  val segMSH25 = Segment("MSH","Message Header", List(
    DelimitedElementComponent(elemST1,None,"MSH-01",1,Usage.MandatoryUsage,1),
    DelimitedElementComponent(elemST4,None,"MSH-02",2,Usage.MandatoryUsage,1),
    DelimitedCompositeComponent(compHD227,Some("Sending Application"), "MSH-03",3,Usage.OptionalUsage,1),
    DelimitedCompositeComponent(compHD227,Some("Sending Facility"), "MSH-04",4,Usage.OptionalUsage,1),
    DelimitedCompositeComponent(compHD227,Some("Receiving Application"), "MSH-05",5,Usage.OptionalUsage,1),
    DelimitedCompositeComponent(compHD227,Some("Receiving Facility"), "MSH-06",6,Usage.OptionalUsage,1),
    DelimitedCompositeComponent(compTS26,Some("Date/Time of Message"),"MSH-07",7,Usage.MandatoryUsage,1),
    DelimitedElementComponent(elemST40, Some("Security"),"MSH-08",8,Usage.OptionalUsage,1),
    DelimitedCompositeComponent(compMSG,Some("Message Type"),"MSH-09",9,Usage.MandatoryUsage,1),
    DelimitedElementComponent(elemST20,Some("Message Control ID"),"MSH-10",10,Usage.MandatoryUsage,1),
    DelimitedCompositeComponent(compPT3,Some("Processing ID"),"MSH-11",11,Usage.MandatoryUsage,1),
    DelimitedCompositeComponent(compVID60,Some("Version ID"),"MSH-12",12,Usage.MandatoryUsage,1),
    DelimitedElementComponent(elemNM15,Some("Sequence Number"),"MSH-13",13,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemST180,Some("Continuation Pointer"),"MSH-14",14,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemID2,Some("Accept Acknowledgment Type"),"MSH-15",15,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemID2,Some("Application Acknowledgment Type"),"MSH-16",16,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemID3,Some("Country Code"),"MSH-17",17,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemID16,Some("Character Set"),"MSH-18",18,Usage.OptionalUsage,0),
    DelimitedCompositeComponent(compCE250,Some("Principal Language of Message"),"MSH-19",19,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemST20,Some("Alternate Character Set Handling Scheme"),"MSH-20",20,Usage.OptionalUsage,1),
    DelimitedCompositeComponent(compEI427,Some("Message Profile Identifier"),"MSH-21",21,Usage.OptionalUsage,0)),
    Nil)

  /**
   * Like segMSH25, except MSH-03 to MSH-06 are single elemSTCustom elements instead of HD
   * composites. Those four fields therefore hold flat text with no HD sub-components.
   */
  val segMSHCustom = Segment("MSH","Message Header", List(
    DelimitedElementComponent(elemST1,None,"MSH-01",1,Usage.MandatoryUsage,1),
    DelimitedElementComponent(elemST4,None,"MSH-02",2,Usage.MandatoryUsage,1),
    DelimitedElementComponent(elemSTCustom,Some("Sending Application"), "MSH-03",3,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemSTCustom,Some("Sending Facility"), "MSH-04",4,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemSTCustom,Some("Receiving Application"), "MSH-05",5,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemSTCustom,Some("Receiving Facility"), "MSH-06",6,Usage.OptionalUsage,1),
    DelimitedCompositeComponent(compTS26,Some("Date/Time of Message"),"MSH-07",7,Usage.MandatoryUsage,1),
    DelimitedElementComponent(elemST40, Some("Security"),"MSH-08",8,Usage.OptionalUsage,1),
    DelimitedCompositeComponent(compMSG,Some("Message Type"),"MSH-09",9,Usage.MandatoryUsage,1),
    DelimitedElementComponent(elemST20,Some("Message Control ID"),"MSH-10",10,Usage.MandatoryUsage,1),
    DelimitedCompositeComponent(compPT3,Some("Processing ID"),"MSH-11",11,Usage.MandatoryUsage,1),
    DelimitedCompositeComponent(compVID60,Some("Version ID"),"MSH-12",12,Usage.MandatoryUsage,1),
    DelimitedElementComponent(elemNM15,Some("Sequence Number"),"MSH-13",13,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemST180,Some("Continuation Pointer"),"MSH-14",14,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemID2,Some("Accept Acknowledgment Type"),"MSH-15",15,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemID2,Some("Application Acknowledgment Type"),"MSH-16",16,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemID3,Some("Country Code"),"MSH-17",17,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemID16,Some("Character Set"),"MSH-18",18,Usage.OptionalUsage,0),
    DelimitedCompositeComponent(compCE250,Some("Principal Language of Message"),"MSH-19",19,Usage.OptionalUsage,1),
    DelimitedElementComponent(elemST20,Some("Alternate Character Set Handling Scheme"),"MSH-20",20,Usage.OptionalUsage,1),
    DelimitedCompositeComponent(compEI427,Some("Message Profile Identifier"),"MSH-21",21,Usage.OptionalUsage,0)),
    Nil)

  /**
   * SFT segments for 2.1, 2.2 and 2.3 are built identically and carry only the mandatory vendor
   * organization.
   */
  val segSFT21 = Segment("SFT","Software Segment",
    DelimitedCompositeComponent(compXON567,Some("Software Vendor Organization"),"SFT-01",1,Usage.MandatoryUsage,1) ::
      Nil,
    Nil)

  val segSFT22 = Segment("SFT","Software Segment",
    DelimitedCompositeComponent(compXON567,Some("Software Vendor Organization"),"SFT-01",1,Usage.MandatoryUsage,1) ::
      Nil,
    Nil)

  val segSFT23 = Segment("SFT","Software Segment",
    DelimitedCompositeComponent(compXON567,Some("Software Vendor Organization"),"SFT-01",1,Usage.MandatoryUsage,1) ::
      Nil,
    Nil)

  /**
   * 2.5 SFT adds product and install details: SFT-01 to SFT-04 are mandatory, and SFT-05 and
   * SFT-06 are optional. It is shared by msg25ACK and msgCustom.
   */
  val segSFT25 = Segment("SFT","Software Segment",
    DelimitedCompositeComponent(compXON567,Some("Software Vendor Organization"),"SFT-01",1,Usage.MandatoryUsage,1) ::
      DelimitedElementComponent(elemST20,Some("Software Certified Version or Release Number"),"SFT-02",2,Usage.MandatoryUsage,1) ::
      DelimitedElementComponent(elemST20,Some("Software Product Name"),"SFT-03",3,Usage.MandatoryUsage,1) ::
      DelimitedElementComponent(elemST20,Some("Software Binary ID"),"SFT-04",4,Usage.MandatoryUsage,1) ::
      DelimitedElementComponent(elemTX1024, Some("Software Product Information"), "SFT-05", 5, Usage.OptionalUsage,1) ::
      DelimitedCompositeComponent(compTS26, Some("Software Install Date"), "SFT-06", 6, Usage.OptionalUsage,1) ::
      Nil,
    Nil)

  /**
   * Wraps a flat component list into a StructureSequence, deriving its subsequences through the
   * HL7 subsequence builder. The list itself is stored unchanged beside those subsequences. Every
   * ACK structure below builds its top section this way.
   */
  def buildSection(comps: List[StructureComponent]): StructureSequence = {
    val subseqs = HL7.subsequenceBuilder(comps).buildSubSequences(false,None)
    StructureSequence(comps,subseqs)
  }

  /**
   * Version tags attached to the ACK structures. msgCustom reuses the 2.5 tag.
   */
  val ack25Version = EdiSchemaVersion(HL7,"2.5")
  val ack23Version = EdiSchemaVersion(HL7,"2.3")
  val ack22Version = EdiSchemaVersion(HL7,"2.2")
  val ack21Version = EdiSchemaVersion(HL7,"2.1")

  /**
   * Each ACK structure places MSH, SFT, MSA and ERR at positions "01" to "04" under the same first
   * key "1". MSH and MSA are mandatory with a trailing count of 1, while SFT and ERR are optional
   * with -1.
   */
  val msg21ACK = Structure("ACK", "ACK", None, Some(buildSection(
    ReferenceComponent(segMSH21, DefinedPosition("1","01"), Usage.MandatoryUsage,1) ::
      ReferenceComponent(segSFT21, DefinedPosition("1","02"), Usage.OptionalUsage,-1) ::
      ReferenceComponent(segMSA, DefinedPosition("1","03"), Usage.MandatoryUsage,1) ::
      ReferenceComponent(segERR21, DefinedPosition("1","04"), Usage.OptionalUsage,-1) ::
      Nil
  )), None,None, ack21Version)

  /**
   * Same layout as msg21ACK, built from the 2.2 header, SFT and ERR segments.
   */
  val msg22ACK = Structure("ACK", "ACK", None,Some(buildSection(
    ReferenceComponent(segMSH22, DefinedPosition("1","01"), Usage.MandatoryUsage,1) ::
      ReferenceComponent(segSFT22, DefinedPosition("1","02"), Usage.OptionalUsage,-1) ::
      ReferenceComponent(segMSA, DefinedPosition("1","03"), Usage.MandatoryUsage,1) ::
      ReferenceComponent(segERR22, DefinedPosition("1","04"), Usage.OptionalUsage,-1) ::
      Nil
  )),None,None,ack22Version)

  /**
   * Same layout again, built from the 2.3 segments.
   */
  val msg23ACK = Structure("ACK", "ACK", None, Some(buildSection(
    ReferenceComponent(segMSH23, DefinedPosition("1","01"), Usage.MandatoryUsage,1) ::
      ReferenceComponent(segSFT23, DefinedPosition("1","02"), Usage.OptionalUsage,-1) ::
      ReferenceComponent(segMSA, DefinedPosition("1","03"), Usage.MandatoryUsage,1) ::
      ReferenceComponent(segERR23, DefinedPosition("1","04"), Usage.OptionalUsage,-1) ::
      Nil
  )),None,None,ack23Version)

  /**
   * The 2.5 ACK. It is also the ACK structure in every parser config built by these factories, and
   * the structure printAck writes with.
   */
  val msg25ACK = Structure("ACK", "ACK", None, Some(buildSection(
    // :TODO: do segments have to have different names, or is the path enough?
    ReferenceComponent(segMSH25, DefinedPosition("1","01"), Usage.MandatoryUsage,1) ::
      ReferenceComponent(segSFT25, DefinedPosition("1","02"), Usage.OptionalUsage,-1) ::
      ReferenceComponent(segMSA, DefinedPosition("1","03"), Usage.MandatoryUsage,1) ::
      ReferenceComponent(segERR25, DefinedPosition("1","04"), Usage.OptionalUsage,-1) ::
      Nil
  )),None,None,ack25Version)

  /**
   * Identical to msg25ACK except that its header is segMSHCustom. It carries the same ident, name
   * and version, so those fields alone cannot tell the two structures apart.
   */
  val msgCustom = Structure("ACK", "ACK", None, Some(buildSection(
    // :TODO: do segments have to have different names, or is the path enough?
    ReferenceComponent(segMSHCustom, DefinedPosition("1","01"), Usage.MandatoryUsage,1) ::
      ReferenceComponent(segSFT25, DefinedPosition("1","02"), Usage.OptionalUsage,-1) ::
      ReferenceComponent(segMSA, DefinedPosition("1","03"), Usage.MandatoryUsage,1) ::
      ReferenceComponent(segERR25, DefinedPosition("1","04"), Usage.OptionalUsage,-1) ::
      Nil
  )),None,None,ack25Version)

  /**
   * Looks up a structure by id and turns a missing id into an IllegalArgumentException that names
   * it, instead of returning an Option.
   */
  def structure(structId: String, schema: EdiSchema): Structure = {
    schema.structures.get(structId) match {
      case Some(s) => s;
      case _ => throw new IllegalArgumentException(s"Structure ${structId} not defined in schema")
    }
  }

  /**
   * Builds an instance for structure sid from the caller's parser config and a default writer
   * config: ASCII charset and the MSH segment of that structure. Arguments are evaluated left to
   * right, so structure() inside the writer config runs before schema.structures(sid) for the
   * envelope handler. An unknown sid therefore fails with the IllegalArgumentException.
   */
  def apply(schema: EdiSchema,
            sid: String,
            inConfig: HL7ParserConfig) : DocumentTestHL7 = {
    // The delimiter literal holds five characters at runtime, since the doubled backslash is one
    // escaped backslash. These are the HL7 field separator followed by the component, repetition,
    // escape and subcomponent characters.
    new DocumentTestHL7(schema,
      sid,
      inConfig,
      HL7WriterConfig(false,
        -1,
        EdiConstants.ASCII_CHARSET,
        "|^~\\&",
        mshSegment(structure(sid, schema))),
      new DefaultHL7EnvelopeHandler(schema.structures(sid)))
  }

  /**
   * Convenience form that builds a default parser config for sid and delegates to the
   * three-argument apply.
   */
  def apply(schema: EdiSchema,
            sid: String): DocumentTestHL7 = {
    // The MSH segment is resolved once and passed to the parser config as its MSH segment. The writer
    // config built in the three-argument apply resolves it again.
    val msh = mshSegment(structure(sid, schema))
    // The parser config uses msg25ACK as its ACK structure and empty arrays for its last two
    // arguments, whatever the version of structure sid.
    apply(schema, sid, HL7ParserConfig(true,
      true,
      true,
      true,
      true,
      true,
      true,
      true,
      -1,
      Pattern.compile(""),
      msg25ACK,
      msh,
      Array(),
      Array()))
  }

  /**
   * Uses the ASCII charset and, through the next overload, the schema's first structure.
   */
  def apply(schema: EdiSchema): DocumentTestHL7 = apply(schema, EdiConstants.ASCII_CHARSET)

  /**
   * Forwards an empty segment-match string to applyWithSegmentMatch.
   */
  def apply(schema: EdiSchema, chset: Charset): DocumentTestHL7 = applyWithSegmentMatch(schema, chset, "")

  /**
   * Builds an instance for the schema's first structure with the given output charset and
   * segment-match pattern. Unlike the apply overloads, it resolves the MSH segment once and shares
   * it between both configs. It also builds the envelope handler from the structure value itself
   * rather than from a second lookup.
   */
  def applyWithSegmentMatch(schema: EdiSchema, chset: Charset, segMatch: String): DocumentTestHL7 = {
    // head takes the first entry in the map's iteration order, so with several structures the
    // choice depends on the map implementation; it throws on an empty map. The typed tuple pattern
    // checks both types at runtime and fails with a MatchError if they differ.
    val (sid: String,struct: Structure) = schema.structures.head
    val msh = mshSegment(struct)
    // segMatch goes through Pattern.compile, so an invalid regular expression throws
    // PatternSyntaxException before any instance exists.
    new DocumentTestHL7(schema,
      sid,
      HL7ParserConfig(true,
        true,
        true,
        true,
        true,
        true,
        true,
        true,
        -1,
        Pattern.compile(segMatch),
        msg25ACK,
        msh,
        Array(),
        Array()),
      HL7WriterConfig(false,
        -1,
        chset,
        "|^~\\&",
        msh),
      new DefaultHL7EnvelopeHandler(struct))
  }

}

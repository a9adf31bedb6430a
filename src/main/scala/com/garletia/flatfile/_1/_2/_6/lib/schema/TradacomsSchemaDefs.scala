/*
 * Builds the fixed TRADACOMS envelope schema: STX and END wrap a transmission, while MHD and MTR
 * wrap each message. Each element gets its lexical format from buildType as the object
 * initializes, so an unknown type code fails when the object is first used. The key strings at the
 * end are read back out of the built segments by list position. Reordering a component list
 * therefore changes which key each of them returns.
 */
package com.garletia.flatfile._1._2._6.lib.schema

import com.garletia.flatfile._1._2._6.lib.lexical.formats.{GeneralStringFormat, ImpliedDecimalFormat, IntegerFormat}
import com.garletia.flatfile._1._2._6.lib.lexical.TypeFormat
import com.garletia.flatfile._1._2._6.lib.lexical.TypeFormatConstants.{FillMode, NumberSign}
import com.garletia.flatfile._1._2._6.lib.schema.EdiSchema.{BaseCompositeComponent, Composite, DelimitedCompositeComponent, DelimitedElementComponent, Element, MandatoryUsage, OptionalUsage, Segment}

object TradacomsSchemaDefs {
  val fileNameLength: Int = 6
  /**
   * Marks implied-decimal type codes such as "num.2". It is compared against the lowercased code,
   * so it must stay lowercase itself.
   */
  val implicitLead: String = "num."

  /**
   * Matching runs on the lowercased code, so "CHAR" and "char" behave alike, and the lowercased
   * code is passed on as the format's name. Character types use FillMode.LEFT. Numeric types zero
   * fill, allow only a minus sign and never write an explicit plus.
   */
  def buildType(code: String, minLength: Int, maxLength: Int): TypeFormat = code.toLowerCase match {
    case "char" => new GeneralStringFormat(code.toLowerCase, minLength, maxLength, FillMode.LEFT)
    case "int" => new IntegerFormat(code.toLowerCase, minLength, maxLength, NumberSign.NEGATIVE_ONLY, explicitPlus = false, FillMode.ZEROES)
    case impDec if impDec.startsWith(implicitLead) => {
      val suffix = impDec.substring(implicitLead.length)
      // The suffix must be non-empty and made only of ASCII digits, so "num." or "num.2a" throws.
      // This check keeps the toInt below from failing, except on digit strings too large for an
      // Int.
      if (!suffix.nonEmpty || !suffix.forall(c => c >= '0' && c <= '9')) {
        throw new IllegalArgumentException(s"Unknown TRADACOMS type code $code")
      }
      val places = suffix.toInt
      // Example: "num.2" with maxLength 10 gives an implied-decimal format with 2 places. "num.0"
      // falls back to the plain integer format. "num.12" with maxLength 10 throws.
      places match {
        case 0 => new IntegerFormat(code.toLowerCase, minLength, maxLength, NumberSign.NEGATIVE_ONLY, explicitPlus = false, FillMode.ZEROES)
        case n if n > maxLength => throw new IllegalArgumentException(s"Number of decimal places must be less than length")
        case _ => new ImpliedDecimalFormat(code.toLowerCase, minLength, maxLength, NumberSign.NEGATIVE_ONLY, explicitPlus = false, FillMode.ZEROES, places)
      }
    }
    // Any code other than char, int or the num. form is rejected.
    case _ =>
      throw new IllegalArgumentException(s"Unknown TRADACOMS type code $code")
  }

  /**
   * Both parts are mandatory: a 3 to 4 character identifier, then a single-digit issue number.
   */
  val compSTDS = Composite("STDS", "Syntax Rules Identifier", List(
    // 1 indicates the identifier of the syntax rules in use.
    DelimitedElementComponent(Element("Identifier", "Identifier", buildType("char", 3, 4)),
      None, "STDS01", -1, MandatoryUsage, 1),
    // 2 indicates the issue number of the syntax rules in use.
    DelimitedElementComponent(Element("Identifier", "Identifier", buildType("int", 1, 1)),
      None, "STDS02", -1, MandatoryUsage, 1)
  ), List(), 5)

  /**
   * Both parts are optional, and minimum lengths of 0 allow empty values. The code holds up to 14
   * characters and the name up to 35.
   */
  val compFROM = Composite("FROM", " Identification of Transmission Sender",
    List(
      // 1 identifies the sender of the transmission.
      DelimitedElementComponent(Element("Code", "Code", buildType("char", 0, 14)),
        None, "FROM01", -1, OptionalUsage, 1),
      DelimitedElementComponent(Element("Name", "Name", buildType("char", 0, 35)),
        None, "FROM02", -1, OptionalUsage, 1)),
    List(),
    49)

  /**
   * Same shape and lengths as FROM, but with UNTO-prefixed keys.
   */
  val compUNTO = Composite("UNTO", " Identification of Transmission Recipient",
    List(
      // 1 identifies the recipient of the transmission.
      DelimitedElementComponent(Element("Code", "Code", buildType("char", 0, 14)),
        None, "UNTO01", -1, OptionalUsage, 1),
      DelimitedElementComponent(Element("Name", "Name", buildType("char", 0, 35)),
        None, "UNTO02", -1, OptionalUsage, 1)),
    List(),
    4)

  /**
   * The date is required and exactly 6 digits, while the time is optional but also exactly 6
   * digits when present. Both use the zero-filled integer format.
   */
  val compTRDT = Composite("TRDT", "Date and Time of Transmission",
    List(
      // 1 contains the date of transmission, in the format YYMMDD.
      DelimitedElementComponent(Element("Date", "Date", buildType("int", 6, 6)),
        None, "TRDT01", -1, MandatoryUsage, 1),
      // 2 contains the time of transmission, in the format HHMMSS.
      DelimitedElementComponent(Element("Time", "Time", buildType("int", 6, 6)),
        None, "TRDT02", -1, OptionalUsage, 1)),
    List(),
    1)

  /**
   * The message type is exactly 6 characters, and the version is a single digit.
   */
  val compTYPE = Composite("TYPE", "Type of Message",
    List(
      DelimitedElementComponent(Element("Type", "Type", buildType("char", 6, 6)),
        None, "TYPE01", -1, MandatoryUsage, 1),
      // 2 is the numeric version number of the message type.
      DelimitedElementComponent(Element("Version", "Version Number", buildType("int", 1, 1)),
        None, "TYPE02", -1, MandatoryUsage, 1)),
    List(),
    7)

  /**
   * Standalone elements used by the segments below. Reference fields hold up to 14 characters; the
   * counts allow 1 to 5 digits for NMST, 1 to 12 for MSRF and 1 to 10 for NOSG.
   */
  val elemSNRF = Element("SNRF", "Senders's Transmission Reference", buildType("char", 0, 14))
  val elemRCRF = Element("RCRF", "Recipient's Transmission Reference", buildType("char", 0, 14))
  val elemAPRF = Element("APRF", "Application Reference", buildType("char", 0, 14))
  val elemPRCD = Element("PRCD", "Transmission Priority Code", buildType("char", 1, 1))
  val elemNMST = Element("NMST", "Number of Messages in Transmission", buildType("int", 1, 5))
  val elemMSRF = Element("MSRF", "Message Reference", buildType("int", 1, 12))
  val elemNOSG = Element("NOSG", "Number of Segments in Message", buildType("int", 1, 10))

  /**
   * Four composites come first, then four simple elements. The key accessors below depend on
   * exactly this order.
   */
  val segSTX: Segment = Segment("STX", "START OF TRANSMISSION",
    List(
      DelimitedCompositeComponent(compSTDS, None, "STDS", -1, MandatoryUsage, 1),
      DelimitedCompositeComponent(compFROM, None, "FROM", -1, MandatoryUsage, 1),
      DelimitedCompositeComponent(compUNTO, None, "UNTO", -1, MandatoryUsage, 1),
      DelimitedCompositeComponent(compTRDT, None, "TRDT", -1, MandatoryUsage, 1),
      DelimitedElementComponent(elemSNRF, None, "SNRF", -1, MandatoryUsage, 1),
      DelimitedElementComponent(elemRCRF, None, "RCRF", -1, OptionalUsage, 1),
      DelimitedElementComponent(elemAPRF, None, "APRF", -1, OptionalUsage, 1),
      DelimitedElementComponent(elemPRCD, None, "PRCD", -1, OptionalUsage, 1)),
    List())

  val segEND: Segment = Segment("END", "END OF TRANSMISSION",
    List(// 1 specifies the number of messages in the transmission.
      DelimitedElementComponent(elemNMST, None, "NMST", -1, MandatoryUsage, 1)
    ),
    List())

  /**
   * The message reference comes first and the TYPE composite second. mhdMsgTypeKey and
   * mhdMsgVersionKey rely on that order.
   */
  val segMHD: Segment = Segment("MHD", "MESSAGE HEADER",
    List(
      DelimitedElementComponent(elemMSRF, None, "MSRF", -1, MandatoryUsage, 1),
      DelimitedCompositeComponent(compTYPE, None, "TYPE", -1, MandatoryUsage, 1)),
    List())

  val segMTR: Segment = Segment("MTR", "MESSAGE TRAILER",
    List(// 1 specifies the number of segments within the message
      DelimitedElementComponent(elemNOSG, None, "NOSG", -1, MandatoryUsage, 1)),
    List())

  /**
   * The accessors below cast STX positions 0 to 3 and MHD position 1 to BaseCompositeComponent. If
   * those positions held plain elements, the casts would throw ClassCastException while the object
   * initializes.
   */
  val stxKey: String = segSTX.ident
  // STX01
  val stxSyntaxRulesKey: String = segSTX.components(0).asInstanceOf[BaseCompositeComponent].composite.components(0).key
  // STX01
  val stxSyntaxVersionKey: String = segSTX.components(0).asInstanceOf[BaseCompositeComponent].composite.components(1).key
  /**
   * Kept as a field so that the code key and the name key below read the same composite.
   */
  val stxFrom: BaseCompositeComponent = segSTX.components(1).asInstanceOf[BaseCompositeComponent]
  // STX02
  val stxFromCodeKey: String = stxFrom.composite.components(0).key
  // STX02
  val stxFromNameKey: String = stxFrom.composite.components(1).key
  /**
   * Same pattern as stxFrom, applied to the recipient composite.
   */
  val stxUnto: BaseCompositeComponent = segSTX.components(2).asInstanceOf[BaseCompositeComponent]
  // STX03
  val stxUntoCodeKey: String = stxUnto.composite.components(0).key
  // STX03
  val stxUntoNameKey: String = stxUnto.composite.components(1).key
  // STX04
  val stxDateKey: String = segSTX.components(3).asInstanceOf[BaseCompositeComponent].composite.components(0).key
  // STX04
  val stxTimeKey: String = segSTX.components(3).asInstanceOf[BaseCompositeComponent].composite.components(1).key
  // STX05
  val stxSenderRefKey: String = segSTX.components(4).key
  // STX06
  val stxRecipientRefKey: String = segSTX.components(5).key
  // STX07
  val stxApplicationRefKey: String = segSTX.components(6).key
  // STX08
  val stxPriorityKey: String = segSTX.components(7).key
  // MHD01
  val mhdMsgRefKey: String = segMHD.components(0).key
  // MHD02
  val mhdMsgTypeKey: String = segMHD.components(1).asInstanceOf[BaseCompositeComponent].composite.components(0).key
  // MHD02
  val mhdMsgVersionKey: String = segMHD.components(1).asInstanceOf[BaseCompositeComponent].composite.components(1).key
  // MTR01
  val mtrNumSegsKey: String = segMTR.components(0).key
  // END01
  val endMsgCountKey: String = segEND.components(0).key
}

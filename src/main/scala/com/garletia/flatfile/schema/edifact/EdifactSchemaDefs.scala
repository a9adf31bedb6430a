/*
 * Builds EDIFACT envelope segment definitions from elements and composite definitions, and names
 * the data keys their values are stored under. The segment method numbers its items at positions
 * 10, 20 and onward, and derives each key from the tag and position through EdiFact.keyName,
 * nesting component keys under their composite's key; the key constants below must agree with
 * those positions. EdifactAcknowledgment reuses the public elements, composites and helpers for
 * the CONTRL segments. text, syntaxVersion and allowedCharacters read UNB values and turn a syntax
 * identifier into a table of allowed characters.
 */
package com.garletia.flatfile.schema.edifact

import com.garletia.flatfile.lexical.edifact.EdifactConstants
import com.garletia.flatfile.lexical.edifact.EdifactConstants.SyntaxVersion
import com.garletia.flatfile.schema.model._

/**
 * Service segments of the interchange, group and message envelopes (UNB/UNZ, UNG/UNE, UNH/UNT,
 * UNS) and the data keys of their values. Keys follow EdiFact.keyName: element n of segment
 * XXX is XXX0n, component m of composite element n is XXX0n0m. UNB is kept in two versions
 * (syntax 1 to 3, and 4) with the same keys; the version 4 form reads either.
 */
object EdifactSchemaDefs {

  /** Root map key of the messages: version key, then message type, then the list of messages. */
  val messagesMap = "Messages"

  /** Composite definition, turned into a component with keys under the segment element's key. */
  case class CompDef(ident: String, name: String, parts: List[(Element, String)])

  def element(ident: String, name: String, code: String, min: Int, max: Int): Element =
    // The element's type comes from the code and the length range; Time 0019, for example, asks
    // for exactly four characters of type "n".
    Element(ident, name, EdifactConstants.buildType(code, min, max))

  /**
   * Any code other than "M", including "C" or a mistyped code, gives optional usage.
   */
  private def usage(code: String) = if (code == "M") Usage.MandatoryUsage else Usage.OptionalUsage

  /** Segment from (Element or CompDef, "M" or "C") pairs, positions 10, 20, ... */
  def segment(tag: String, name: String, items: (AnyRef, String)*): Segment =
    // zipWithIndex counts from 0, so the third item gets position 30, and its key comes from the
    // tag and that position.
    Segment(tag, name, items.toList.zipWithIndex.map { case ((item, use), i) =>
      val pos = (i + 1) * 10
      val key = EdiFact.keyName(tag, "", "", pos)
      item match {
        case e: Element => DelimitedElementComponent(e, None, key, pos, usage(use), 1)
        case c: CompDef =>
          val comps = c.parts.zipWithIndex.map { case ((e, u), j) =>
            // Component keys are built from the composite's key rather than from the tag, which is
            // how UNB's second composite's first component ends up under interSenderIdKey,
            // "UNB0201".
            DelimitedElementComponent(e, None, EdiFact.keyName(key, "", "", (j + 1) * 10), (j + 1) * 10, usage(u), 1)
          }
          DelimitedCompositeComponent(Composite(c.ident, c.name, comps, Nil, 0), None, key, pos, usage(use), 1)
      }
    }, Nil)

  /**
   * These are public because UCI, UCM and UNE/UNT reuse them; changing one changes every segment
   * that holds it.
   */
  val elem0020 = element("0020", "Interchange control reference", "an", 1, 14)
  val elem0062 = element("0062", "Message reference number", "an", 1, 14)
  val elem0048 = element("0048", "Group reference number", "an", 1, 14)
  private val elem0007 = element("0007", "Identification code qualifier", "an", 1, 4)
  private val elem0019 = element("0019", "Time", "n", 4, 4)

  /**
   * The version 4 form adds the optional 0080 and 0133 components, so S001 has four parts there
   * and two otherwise.
   */
  private def compS001(v4: Boolean) = CompDef("S001", "Syntax identifier",
    (element("0001", "Syntax identifier", "a", 4, 4), "M") :: (element("0002", "Syntax version number", "an", 1, 1), "M") ::
      (if (v4) List((element("0080", "Service code list directory version number", "an", 1, 6), "C"),
        (element("0133", "Character encoding, coded", "an", 1, 3), "C")) else Nil))
  /**
   * S002 and S003 are public because the UCI segment of CONTRL reuses them as-is.
   */
  val compS002 = CompDef("S002", "Interchange sender", List((element("0004", "Sender identification", "an", 1, 35), "M"),
    (elem0007, "C"), (element("0008", "Interchange sender internal identification", "an", 1, 35), "C"),
    (element("0042", "Interchange sender internal sub-identification", "an", 1, 35), "C")))
  val compS003 = CompDef("S003", "Interchange recipient", List((element("0010", "Recipient identification", "an", 1, 35), "M"),
    (elem0007, "C"), (element("0014", "Interchange recipient internal identification", "an", 1, 35), "C"),
    (element("0046", "Interchange recipient internal sub-identification", "an", 1, 35), "C")))
  // a version 4 date has 8 digits, an earlier one 6: the version 4 form reads both
  private def compS004(dateMin: Int, dateMax: Int) = CompDef("S004", "Date and time of preparation",
    List((element("0017", "Date", "n", dateMin, dateMax), "M"), (elem0019, "M")))
  /**
   * The two forms differ only in S001's parts and in S004's date length (6 to 8 digits against
   * exactly 6). There are 11 items, so 0020 is fifth (UNB05) and 0031 is ninth (UNB09), matching
   * the key constants below.
   */
  private def unb(v4: Boolean) = segment("UNB", "Interchange header", compS001(v4) -> "M", compS002 -> "M",
    compS003 -> "M", (if (v4) compS004(6, 8) else compS004(6, 6)) -> "M", elem0020 -> "M",
    CompDef("S005", "Recipient reference/password details", List((element("0022", "Recipient reference/password", "an", 1, 14), "M"),
      (element("0025", "Recipient reference/password qualifier", "an", 2, 2), "C"))) -> "C",
    element("0026", "Application reference", "an", 1, 14) -> "C",
    element("0029", "Processing priority code", "a", 1, 1) -> "C",
    element("0031", "Acknowledgement request", "n", 1, 1) -> "C",
    element("0032", "Interchange agreement identifier", "an", 1, 35) -> "C",
    element("0035", "Test indicator", "n", 1, 1) -> "C")

  /**
   * Both forms are built once, when the object is initialized; unbSegment picks one by syntax
   * version.
   */
  val segUNBv4: Segment = unb(true)
  val segUNBv3: Segment = unb(false)
  val segUNZ: Segment = segment("UNZ", "Interchange trailer",
    element("0036", "Interchange control count", "n", 1, 6) -> "M", elem0020 -> "M")
  /**
   * Only 0048, the fifth item (key UNG05), is required; every other UNG item is conditional.
   */
  val segUNG: Segment = segment("UNG", "Group header",
    element("0038", "Message group identification", "an", 1, 6) -> "C",
    CompDef("S006", "Application sender identification", List((element("0040", "Application sender identification", "an", 1, 35), "M"), (elem0007, "C"))) -> "C",
    CompDef("S007", "Application recipient identification", List((element("0044", "Application recipient identification", "an", 1, 35), "M"), (elem0007, "C"))) -> "C",
    compS004(6, 8) -> "C", elem0048 -> "M",
    element("0051", "Controlling agency, coded", "an", 1, 3) -> "C",
    CompDef("S008", "Message version", List((element("0052", "Message version number", "an", 1, 3), "M"),
      (element("0054", "Message release number", "an", 1, 3), "M"), (element("0057", "Association assigned code", "an", 1, 6), "C"))) -> "C",
    element("0058", "Application password", "an", 1, 14) -> "C")
  /**
   * The count comes first and the group reference second, so they are stored under UNE01 and
   * UNE02.
   */
  val segUNE: Segment = segment("UNE", "Group trailer", element("0060", "Group control count", "n", 1, 6) -> "M", elem0048 -> "M")
  /**
   * S009 is public because CONTRL's UCM reuses it; its type, version, release and agency are
   * required.
   */
  val compS009 = CompDef("S009", "Message identifier", List((element("0065", "Message type", "an", 1, 6), "M"),
    (element("0052", "Message version number", "an", 1, 3), "M"), (element("0054", "Message release number", "an", 1, 3), "M"),
    (element("0051", "Controlling agency, coded", "an", 1, 3), "M"), (element("0057", "Association assigned code", "an", 1, 6), "C"),
    (element("0110", "Code list directory version number", "an", 1, 6), "C"),
    (element("0113", "Message type sub-function identification", "an", 1, 6), "C")))
  /**
   * Element idents are derived from the composite ident, so subset("S016", …) yields S0161, S0162
   * and S0163, plus the shared 0051.
   */
  private def subset(ident: String, name: String) = CompDef(ident, name, List(
    (element(ident + "1", name + " identification", "an", 1, 14), "M"), (element(ident + "2", "Version", "an", 1, 3), "C"),
    (element(ident + "3", "Release", "an", 1, 3), "C"), (element("0051", "Controlling agency, coded", "an", 1, 3), "C")))
  val segUNH: Segment = segment("UNH", "Message header", elem0062 -> "M", compS009 -> "M",
    element("0068", "Common access reference", "an", 1, 35) -> "C",
    CompDef("S010", "Status of the transfer", List((element("0070", "Sequence of transfers", "n", 1, 2), "M"),
      (element("0073", "First and last transfer", "a", 1, 1), "C"))) -> "C",
    subset("S016", "Message subset") -> "C", subset("S017", "Message implementation guideline") -> "C",
    subset("S018", "Scenario") -> "C")
  val segUNT: Segment = segment("UNT", "Message trailer", element("0074", "Number of segments in a message", "n", 1, 10) -> "M",
    elem0062 -> "M")
  val segUNS: Segment = segment("UNS", "Section control", element("0081", "Section identification", "a", 1, 1) -> "M")

  // UNB keys
  val interSyntaxIdentKey = "UNB0101"
  /**
   * Each constant encodes a position in the definitions above; reordering or inserting items there
   * moves the keys, and these strings must then change too.
   */
  val interSyntaxVersionKey = "UNB0102"
  val interSenderIdKey = "UNB0201"
  val interSenderQualKey = "UNB0202"
  val interRecipientIdKey = "UNB0301"
  val interRecipientQualKey = "UNB0302"
  val interDateKey = "UNB0401"
  val interTimeKey = "UNB0402"
  val interControlRefKey = "UNB05"
  val interAckRequestKey = "UNB09"
  // UNZ keys
  val interTrailerCountKey = "UNZ01"
  val interTrailerRefKey = "UNZ02"
  // UNG/UNE keys
  val groupSenderIdKey = "UNG0201"
  val groupSenderQualKey = "UNG0202"
  val groupRecipientIdKey = "UNG0301"
  val groupRecipientQualKey = "UNG0302"
  val groupDateKey = "UNG0401"
  val groupTimeKey = "UNG0402"
  val groupRefKey = "UNG05"
  val groupTrailerCountKey = "UNE01"
  val groupTrailerRefKey = "UNE02"
  // UNH/UNT keys
  val msgRefKey = "UNH01"
  /**
   * Message type 0065 is the first component of S009, which is UNH's second item.
   */
  val msgTypeKey = "UNH0201"
  val msgVersionKey = "UNH0202"
  val msgReleaseKey = "UNH0203"
  val msgAgencyKey = "UNH0204"
  val msgAssociationKey = "UNH0205"
  val msgTrailerCountKey = "UNT01"
  val msgTrailerRefKey = "UNT02"

  /** The value under a key as text, "" when there is none. */
  def text(key: String, map: java.util.Map[String, _]): String = map.get(key) match {
    // A missing key and a stored null both give "".
    case null => ""
    case v => v.toString
  }

  /** Syntax version of a UNB 0002 value ("1" to "4"); None for any other. */
  def syntaxVersion(value: Any): Option[SyntaxVersion] = String.valueOf(value) match {
    // String.valueOf turns null into "null", which is four characters long and so gives None. For
    // "3", '3' - '1' = 2 picks the third declared SyntaxVersion constant, so the enum's
    // declaration order decides which digit maps to which version; "12" or "5" gives None.
    case v if v.length == 1 && v.head >= '1' && v.head <= '4' => Some(SyntaxVersion.values()(v.head - '1'))
    case _ => None
  }

  /**
   * Level A is the 26 upper-case letters, the 10 digits and 20 punctuation characters including
   * space, 56 in all.
   */
  private val levelA = ('A' to 'Z') ++ ('0' to '9') ++ " .,-()/='+:?!\"%&*;<>"

  /**
   * Characters allowed by a syntax identifier: level A (UNOA) and B (UNOB, adding lower case
   * letters and the IS1 to IS4 separators); None for the other identifiers.
   */
  def allowedCharacters(syntaxIdent: String): Option[Array[Boolean]] = (syntaxIdent match {
    case "UNOA" => Some(levelA)
    // Level B adds the lower-case letters and four control characters to level A.
    case "UNOB" => Some(levelA ++ ('a' to 'z') ++ "\u001c\u001d\u001e\u001f")
    case _ => None
  }).map { chars =>
    // The table is indexed by character code; every listed character is below 128, so no index is
    // out of bounds, and callers must check a character's code before indexing.
    val allowed = new Array[Boolean](128)
    chars.foreach(allowed(_) = true)
    allowed
  }

  /** UNB definition for a syntax version. */
  def unbSegment(version: SyntaxVersion): Segment = if (version == SyntaxVersion.VERSION4) segUNBv4 else segUNBv3
}

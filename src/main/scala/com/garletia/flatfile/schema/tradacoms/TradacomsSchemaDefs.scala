/*
 * Defines the fixed TRADACOMS envelope schema: the STX, END, MHD and MTR segments, built from
 * composites and elements whose value formats come from buildType. The key values at the end are
 * read back out of those segments by list position, so they depend on the order of the component
 * lists. Scala initialises object vals top to bottom, so the composites and elements must be
 * declared before the segments that use them, and the segments before the key lookups that read
 * them.
 */
package com.garletia.flatfile.schema.tradacoms

import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.lexical.TypeFormatConstants.FillMode
import com.garletia.flatfile.lexical.TypeFormatConstants.NumberSign
import com.garletia.flatfile.lexical.formats.{GeneralStringFormat, ImpliedDecimalFormat, IntegerFormat}
import com.garletia.flatfile.schema.model.{
  BaseCompositeComponent,
  Composite,
  DelimitedCompositeComponent,
  DelimitedElementComponent,
  Element,
  Segment,
  Usage
}

object TradacomsSchemaDefs {

  val fileNameLength: Int = 6

  // prefix of type codes with implied decimal places, followed by the number of places
  val implicitLead = "num."

  /**
   * Maps a type code, in any letter case, to a lexical format. "char" gives a left-filled string
   * format. "int" gives a zero-filled integer that allows only a minus sign. "num.N" gives an
   * implied-decimal format with N places. For example, buildType("NUM.2", 1, 10) gives an
   * ImpliedDecimalFormat named "num.2" with 2 places, and "num.0" falls back to the plain integer
   * format. Any other code throws IllegalArgumentException.
   */
  def buildType(code: String, minLength: Int, maxLength: Int): TypeFormat = {
    // The lowered code is both the match value and the name given to the format, so "CHAR" and
    // "char" build the same format.
    val lower = code.toLowerCase
    lower match {
      case "char" =>
        new GeneralStringFormat(lower, minLength, maxLength, FillMode.LEFT)
      case "int" =>
        new IntegerFormat(lower, minLength, maxLength, NumberSign.NEGATIVE_ONLY, false, FillMode.ZEROES)
      case _ =>
        if (lower.startsWith(implicitLead)) {
          val suffix = lower.substring(implicitLead.length)
          // The suffix must be one or more ASCII digits, so "num." or "num.2x" is rejected as an
          // unknown code. A digit string too large for an Int makes toInt throw
          // NumberFormatException instead.
          if (suffix.nonEmpty && suffix.forall(c => c >= '0' && c <= '9')) {
            val places = suffix.toInt
            // The places check compares against maxLength only: places equal to maxLength pass,
            // and only a larger count throws.
            if (places == 0) {
              new IntegerFormat(lower, minLength, maxLength, NumberSign.NEGATIVE_ONLY, false, FillMode.ZEROES)
            } else if (places > maxLength) {
              throw new IllegalArgumentException(s"Number of decimal places must be less than length")
            } else {
              new ImpliedDecimalFormat(
                lower,
                minLength,
                maxLength,
                NumberSign.NEGATIVE_ONLY,
                false,
                FillMode.ZEROES,
                places)
            }
          } else {
            throw new IllegalArgumentException(s"Unknown TRADACOMS type code $code")
          }
        } else {
          throw new IllegalArgumentException(s"Unknown TRADACOMS type code $code")
        }
    }
  }

  /**
   * STDS holds a 3–4 character identifier followed by a single-digit number, and both are
   * mandatory.
   */
  val compSTDS: Composite = Composite(
    "STDS",
    "Syntax Rules Identifier",
    List(
      DelimitedElementComponent(
        Element("Identifier", "Identifier", TradacomsSchemaDefs.buildType("char", 3, 4)),
        None,
        "STDS01",
        -1,
        Usage.MandatoryUsage,
        1
      ),
      DelimitedElementComponent(
        Element("Identifier", "Identifier", TradacomsSchemaDefs.buildType("int", 1, 1)),
        None,
        "STDS02",
        -1,
        Usage.MandatoryUsage,
        1
      )
    ),
    Nil,
    5
  )
  /**
   * Both sender fields have a minimum length of 0 and optional usage, so either one may be left
   * empty.
   */
  val compFROM: Composite = Composite(
    "FROM",
    " Identification of Transmission Sender",
    List(
      DelimitedElementComponent(
        Element("Code", "Code", TradacomsSchemaDefs.buildType("char", 0, 14)),
        None,
        "FROM01",
        -1,
        Usage.OptionalUsage,
        1
      ),
      DelimitedElementComponent(
        Element("Name", "Name", TradacomsSchemaDefs.buildType("char", 0, 35)),
        None,
        "FROM02",
        -1,
        Usage.OptionalUsage,
        1
      )
    ),
    Nil,
    49
  )
  val compUNTO: Composite = Composite(
    "UNTO",
    " Identification of Transmission Recipient",
    List(
      DelimitedElementComponent(
        Element("Code", "Code", TradacomsSchemaDefs.buildType("char", 0, 14)),
        None,
        "UNTO01",
        -1,
        Usage.OptionalUsage,
        1
      ),
      DelimitedElementComponent(
        Element("Name", "Name", TradacomsSchemaDefs.buildType("char", 0, 35)),
        None,
        "UNTO02",
        -1,
        Usage.OptionalUsage,
        1
      )
    ),
    Nil,
    4
  )
  /**
   * Date and time are 6-digit zero-filled integers. The date is mandatory and the time optional.
   */
  val compTRDT: Composite = Composite(
    "TRDT",
    "Date and Time of Transmission",
    List(
      DelimitedElementComponent(
        Element("Date", "Date", TradacomsSchemaDefs.buildType("int", 6, 6)),
        None,
        "TRDT01",
        -1,
        Usage.MandatoryUsage,
        1
      ),
      DelimitedElementComponent(
        Element("Time", "Time", TradacomsSchemaDefs.buildType("int", 6, 6)),
        None,
        "TRDT02",
        -1,
        Usage.OptionalUsage,
        1
      )
    ),
    Nil,
    1
  )

  /**
   * MHD uses this composite to carry the message type (exactly 6 characters) and a one-digit
   * version.
   */
  val compTYPE: Composite = Composite(
    "TYPE",
    "Type of Message",
    List(
      DelimitedElementComponent(
        Element("Type", "Type", TradacomsSchemaDefs.buildType("char", 6, 6)),
        None,
        "TYPE01",
        -1,
        Usage.MandatoryUsage,
        1
      ),
      DelimitedElementComponent(
        Element("Version", "Version Number", TradacomsSchemaDefs.buildType("int", 1, 1)),
        None,
        "TYPE02",
        -1,
        Usage.MandatoryUsage,
        1
      )
    ),
    Nil,
    7
  )

  /**
   * Unlike the composites, these standalone elements are wrapped directly as element components in
   * the segments below.
   */
  val elemSNRF: Element =
    Element("SNRF", "Senders's Transmission Reference", TradacomsSchemaDefs.buildType("char", 0, 14))
  val elemRCRF: Element =
    Element("RCRF", "Recipient's Transmission Reference", TradacomsSchemaDefs.buildType("char", 0, 14))
  val elemAPRF: Element =
    Element("APRF", "Application Reference", TradacomsSchemaDefs.buildType("char", 0, 14))
  val elemPRCD: Element =
    Element("PRCD", "Transmission Priority Code", TradacomsSchemaDefs.buildType("char", 1, 1))
  val elemNMST: Element =
    Element("NMST", "Number of Messages in Transmission", TradacomsSchemaDefs.buildType("int", 1, 5))
  val elemMSRF: Element = Element("MSRF", "Message Reference", TradacomsSchemaDefs.buildType("int", 1, 12))
  val elemNOSG: Element = Element("NOSG", "Number of Segments in Message", TradacomsSchemaDefs.buildType("int", 1, 10))

  /**
   * The order of this list is load-bearing. The key lookups below read indexes 0–3 as composites
   * and 4–7 as plain elements, so reordering or inserting components shifts every derived key.
   */
  val segSTX: Segment = Segment(
    "STX",
    "START OF TRANSMISSION",
    List(
      DelimitedCompositeComponent(compSTDS, None, "STDS", -1, Usage.MandatoryUsage, 1),
      DelimitedCompositeComponent(compFROM, None, "FROM", -1, Usage.MandatoryUsage, 1),
      DelimitedCompositeComponent(compUNTO, None, "UNTO", -1, Usage.MandatoryUsage, 1),
      DelimitedCompositeComponent(compTRDT, None, "TRDT", -1, Usage.MandatoryUsage, 1),
      DelimitedElementComponent(elemSNRF, None, "SNRF", -1, Usage.MandatoryUsage, 1),
      DelimitedElementComponent(elemRCRF, None, "RCRF", -1, Usage.OptionalUsage, 1),
      DelimitedElementComponent(elemAPRF, None, "APRF", -1, Usage.OptionalUsage, 1),
      DelimitedElementComponent(elemPRCD, None, "PRCD", -1, Usage.OptionalUsage, 1)
    ),
    Nil
  )
  val segEND: Segment = Segment(
    "END",
    "END OF TRANSMISSION",
    List(
      DelimitedElementComponent(elemNMST, None, "NMST", -1, Usage.MandatoryUsage, 1)
    ),
    Nil
  )
  val segMHD: Segment = Segment(
    "MHD",
    "MESSAGE HEADER",
    List(
      DelimitedElementComponent(elemMSRF, None, "MSRF", -1, Usage.MandatoryUsage, 1),
      DelimitedCompositeComponent(compTYPE, None, "TYPE", -1, Usage.MandatoryUsage, 1)
    ),
    Nil
  )
  val segMTR: Segment = Segment(
    "MTR",
    "MESSAGE TRAILER",
    List(
      DelimitedElementComponent(elemNOSG, None, "NOSG", -1, Usage.MandatoryUsage, 1)
    ),
    Nil
  )

  /**
   * Reading the keys from the built segments keeps them equal to the strings passed to each
   * component constructor, such as "STX", "STDS01" or "SNRF", without repeating the literals.
   */
  val stxKey: String = segSTX.tag

  /**
   * The component at index 0 is cast to BaseCompositeComponent to reach its composite. If that
   * position ever held an element component, the cast would throw ClassCastException while the
   * object initialises.
   */
  val stxSyntaxRulesKey: String =
    segSTX.components(0).asInstanceOf[BaseCompositeComponent].composite.components(0).key
  val stxSyntaxVersionKey: String =
    segSTX.components(0).asInstanceOf[BaseCompositeComponent].composite.components(1).key

  /**
   * The FROM and UNTO components are kept as vals as well as their keys, so code can reach their
   * composites directly.
   */
  val stxFrom: BaseCompositeComponent = segSTX.components(1).asInstanceOf[BaseCompositeComponent]
  val stxFromCodeKey: String          = stxFrom.composite.components(0).key
  val stxFromNameKey: String          = stxFrom.composite.components(1).key

  val stxUnto: BaseCompositeComponent =
    segSTX.components(2).asInstanceOf[BaseCompositeComponent]
  val stxUntoCodeKey: String = stxUnto.composite.components(0).key
  val stxUntoNameKey: String = stxUnto.composite.components(1).key

  /**
   * Index 3 is the TRDT composite. Its first child is the date key and its second the time key.
   */
  val stxDateKey: String = segSTX.components(3).asInstanceOf[BaseCompositeComponent].composite.components(0).key
  val stxTimeKey: String = segSTX.components(3).asInstanceOf[BaseCompositeComponent].composite.components(1).key

  /**
   * Indexes 4–7 are element components, so their keys are read without a cast. They resolve to
   * "SNRF", "RCRF", "APRF" and "PRCD".
   */
  val stxSenderRefKey: String      = segSTX.components(4).key
  val stxRecipientRefKey: String   = segSTX.components(5).key
  val stxApplicationRefKey: String = segSTX.components(6).key
  val stxPriorityKey: String       = segSTX.components(7).key

  /**
   * MHD has the message reference at index 0 and the TYPE composite at index 1, whose children
   * give the type and version keys. MTR and END each have one element at index 0.
   */
  val mhdMsgRefKey: String                = segMHD.components(0).key
  val mhdMsgTypeKey: String               = segMHD.components(1).asInstanceOf[BaseCompositeComponent].composite.components(0).key
  val mhdMsgVersionKey: String            = segMHD.components(1).asInstanceOf[BaseCompositeComponent].composite.components(1).key
  val mtrNumSegsKey: String               = segMTR.components(0).key
  val endMsgCountKey: String              = segEND.components(0).key
}

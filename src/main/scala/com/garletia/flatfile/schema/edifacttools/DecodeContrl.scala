/*
 * Turns a parsed CONTRL acknowledgment map into readable text. The heading gives the interchange
 * syntax version. Each UCI then gives the acknowledged interchange, its parties and action, each
 * UCM message response sits under it, and each UCS segment is followed by its UCD element errors.
 * Codes show their texts where syntaxErrorByCode and actionByCode know them.
 */
package com.garletia.flatfile.schema.edifacttools

import com.garletia.flatfile.schema.{SchemaJavaDefs, SchemaJavaValues}
import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment._
import com.garletia.flatfile.schema.edifact.EdifactSchemaDefs
import com.garletia.flatfile.schema.edifact.EdifactSchemaDefs.text

import scala.collection.JavaConverters._

/**
 * Describes a CONTRL acknowledgment (as the parser generates it) in plain text.
 */
object DecodeContrl extends SchemaJavaDefs {

  /**
   * Party id with its qualifier in parentheses when present, for example SENDER (14).
   */
  private def party(prefix: String, map: ValueMap): String =
    text(prefix + "01", map) + (if (map.containsKey(prefix + "02")) " (" + text(prefix + "02", map) + ")" else "")

  /**
   * An unknown code is shown bare.
   */
  private def errorText(code: String): String =
    syntaxErrorByCode.get(code).map(e => s"$code ${String.format(e.text, "")}").getOrElse(code)

  private def action(code: String): String = actionByCode.get(code).map(a => s"$code ${a.text}").getOrElse(code)

  /**
   * A repeated occurrence arrives as a list and a single one as a map; anything else, null
   * included, gives Nil, so an absent group adds no lines.
   */
  private def maps(value: Object): List[ValueMap] = value match {
    case list: java.util.List[_] => list.asScala.toList.map(_.asInstanceOf[ValueMap])
    case map: java.util.Map[_, _] => List(map.asInstanceOf[ValueMap])
    case _ => Nil
  }

  /**
   * Empty when no position is given, otherwise for example " element 3 component 2".
   */
  private def element(prefix: String, map: ValueMap): String =
    if (map.containsKey(prefix + "01")) s" element ${text(prefix + "01", map)}" +
      (if (map.containsKey(prefix + "02")) s" component ${text(prefix + "02", map)}" else "") else ""

  def decode(ack: ValueMap): String = {
    val builder = new StringBuilder
    // A missing interchange header throws instead of decoding.
    val unb = getRequiredValueMap(SchemaJavaValues.interchangeKey, ack)
    builder ++= s"CONTRL (syntax version ${text(EdifactSchemaDefs.interSyntaxVersionKey, unb)})"
    for {
      // Walks every CONTRL message under every version key.
      byType <- maps(ack.get(EdifactSchemaDefs.messagesMap)).flatMap(_.values.asScala).map(_.asInstanceOf[ValueMap])
      contrl <- maps(byType.get(contrlIdent))
      body <- maps(contrl.get(SchemaJavaValues.structureHeading))
      uci <- maps(body.get(uciKey))
    } {
      builder ++= s"\nInterchange ${text("UCI01", uci)} from ${party("UCI02", uci)} to ${party("UCI03", uci)}: ${action(text("UCI04", uci))}"
      if (uci.containsKey("UCI05"))
        builder ++= s"\n  error ${errorText(text("UCI05", uci))} in ${text("UCI06", uci)}${element("UCI07", uci)}"
      // Each segment group 1 holds one message response.
      for (sg1 <- maps(body.get(sg1Key)); ucm <- maps(sg1.get(ucmKey))) {
        builder ++= s"\n  Message ${text("UCM01", ucm)} (${text("UCM0201", ucm)}): ${action(text("UCM03", ucm))}"
        if (ucm.containsKey("UCM04"))
          builder ++= s"\n    error ${errorText(text("UCM04", ucm))} in ${text("UCM05", ucm)}${element("UCM06", ucm)}"
        for (sg2 <- maps(sg1.get(sg2Key)); ucs <- maps(sg2.get(ucsKey))) {
          builder ++= s"\n    segment ${text("UCS01", ucs)}" +
            (if (ucs.containsKey("UCS02")) ": " + errorText(text("UCS02", ucs)) else "")
          // UCD01 is the error code and UCD02 its element position.
          for (ucd <- maps(sg2.get(ucdKey)))
            builder ++= s"\n     ${element("UCD02", ucd)}: ${errorText(text("UCD01", ucd))}"
        }
      }
    }
    builder.toString
  }
}

/*
 * Configures the HIPAA dialect with the same envelope tags and loop wrappers as X12 but a
 * multi-area structure and compact YAML output. Composites are not inlined. Keys combine a parent
 * prefix, a padded position and a camel-cased form of the component name.
 */
package com.garletia.flatfile.schema.model

import com.garletia.flatfile.lexical.x12.X12Constants
import com.garletia.flatfile.lexical.{TypeFormat => TF}

case object HIPAA extends DelimitedEdiBase("HIPAA",  MultiAreaStructure) with BasicFormatHandling {

  override val compactYaml = true
  override val inlineComposites = false

  /**
   * Drops every run of non-alphanumeric characters, upper-cases the first letter of each remaining
   * word, leaves the other characters as they are, and joins the words. So "claim, info 2" becomes
   * "ClaimInfo2", and a name without letters or digits gives "".
   */
  def convertName(name: String): String = {
    def idChar(c: Char): Boolean = c.isDigit || c.isLetter

    val b = new StringBuilder

    def convertr(rem: String): Unit = {
      val (_, trim) = rem.span(!idChar(_))
      val (word, rst) = trim.span(idChar)
      if (word.nonEmpty) {
        if (word.head.isLower) b.append(word.head.toUpper)
        else b.append(word.head)
        b.append(word.tail)
        convertr(rst)
      }
    }
    convertr(name)

    b.toString
  }

  private val envelopeSegs = Set("ISA", "IEA", "GS", "GE", "ST", "SE")
  override def isEnvelopeSegment(ident: String): Boolean = envelopeSegs.contains(ident)

  override val loopWrapperStart: String = "LS"
  override val loopWrapperEnd: String = "LE"

  /**
   * Only the parent id text before its first underscore is kept, and positions under ten get a
   * leading zero. So parent "2000A_Loop", position 5 and name "billing provider" give
   * "2000A05_BillingProvider".
   */
  override def keyName(parentId: String, id: String, name: String, position: Int): String = {
    val seq = (if (position < 10) "0" else "") + position
    parentId.takeWhile( _ != '_') + seq + "_" + convertName(name)
  }

  override def versionKey(version: String): String = version

  override def formatBuilder: (String, Int, Int) => TF = X12Constants.buildType
}

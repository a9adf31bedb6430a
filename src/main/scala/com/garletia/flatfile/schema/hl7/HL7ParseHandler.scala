/*
 * Parses one HL7 segment from a delimiter lexer into a flat map keyed by segment tag and two-digit
 * positions, such as "PID-05-02". parseSegment calls parseElementr once per data element until a
 * segment or end item is current. parseElementr stores tokens through parseCompr and
 * parseSubcompr. Repeated elements become a list of maps under the element key, while other
 * elements merge into the root map.
 */
package com.garletia.flatfile.schema.hl7

import java.util

import com.garletia.flatfile.lexical.DelimiterLexer
import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.schema.SchemaJavaDefs

import scala.annotation.tailrec

object HL7ParseHandler {
  class RepetitionException extends RuntimeException

  def apply(lexer: DelimiterLexer): HL7ParseHandler = new HL7ParseHandler(lexer)
}

class HL7ParseHandler(lexer: DelimiterLexer) extends SchemaJavaDefs {

  /**
   * 7 gives "07" and 12 stays "12".
   */
  private def twoDigits(value: Int): String = if (value < 10) s"0${value}" else s"${value}"

  @tailrec
  private
  def parseElementr(data: ValueMap): Unit = {
    ItemType.finest(lexer.currentType(), lexer.nextType()) match {
      case ItemType.COMPONENT =>
        parseCompr(data)
      case ItemType.SUB_COMPONENT =>
        parseSubcompr(data)
      case _ =>
        // Empty tokens are skipped, so absent values add no key.
        if (lexer.token().nonEmpty)  {
          val key = s"${lexer.segmentTag()}-${twoDigits(lexer.getElementNumber)}"
          data.put(key,lexer.token())
        }
    }
    // Stops before a separator that ends the element; otherwise advances and recurses for the next
    // component or subcomponent.
    lexer.nextType() match {
      case ItemType.SEGMENT | ItemType.END | ItemType.DATA_ELEMENT | ItemType.REPETITION => Unit
      case _ =>
        lexer.advance()
        parseElementr(data)
    }
  }

  def addListWithRepetition(rootData: ValueMap, repetitionList: MapListImpl) = {
    val key = s"${lexer.segmentTag()}-${twoDigits(lexer.getElementNumber)}"
    // The key uses the lexer's current element number, so this runs before advance. A list whose
    // maps hold no entries is not stored.
    if (getListSize(repetitionList) > 0) rootData.put(key, repetitionList)
  }

  def parseSegment(rootData: ValueMap): ValueMap = {

    var onRepetition: Boolean = false
    var repetitionList: MapListImpl = new util.ArrayList[ValueMap]()

    while (lexer.currentType() != ItemType.SEGMENT && lexer.currentType() != ItemType.END) {
      val data: ValueMap = new util.HashMap[String, AnyRef]
      parseElementr(data)

      if (onRepetition) {

        repetitionList.add(data)
        // The list closes once the next item is not a repetition separator.
        if (lexer.nextType() != ItemType.REPETITION) {
          addListWithRepetition(rootData, repetitionList)
          onRepetition = false
        }

      } else {

        if (lexer.nextType() == ItemType.REPETITION) {

          onRepetition = true
          repetitionList = new util.ArrayList[ValueMap]()
          repetitionList.add(data)

        } else {
          rootData.putAll(data)
        }

      }

      lexer.advance()
    }

    rootData
  }

  def getMapSize(map: ValueMap): Int = {
    // A single list value counts its maps' entries: maps of 3 and 1 entries give 4.
    if (map.size() == 1 && map.values().iterator().next().isInstanceOf[util.ArrayList[ValueMap]]) {
      getListSize(map.values().iterator().next().asInstanceOf[MapListImpl])
    } else {
      map.size()
    }
  }

  def getListSize(list: MapListImpl):Int = {
    var sum = 0
    list.forEach(x => {
      sum = sum + getMapSize(x)
    })
    sum
  }

  private
  def parseSubcompr(data: ValueMap): Unit = {
    if (lexer.token().nonEmpty)  {
      // Component and subcomponent numbers are shifted up by one in the key.
      val key = s"${lexer.segmentTag()}-${twoDigits(lexer.getElementNumber)}-${twoDigits(lexer.getComponentNumber + 1)}-${twoDigits(lexer.getSubComponentNumber + 1)}"
      data.put(key,lexer.token())
    }
  }

  private
  def parseCompr(data: ValueMap): Unit = {
    if (lexer.token().nonEmpty)  {
      val key = s"${lexer.segmentTag()}-${twoDigits(lexer.getElementNumber)}-${twoDigits(lexer.getComponentNumber + 1)}"
      data.put(key,lexer.token())
    }
  }

}

/*
 * Flattens the tokens of one delimited segment from a DelimiterLexer into string-keyed maps, keyed
 * by segment tag plus two-digit element, component and subcomponent numbers. parseElementr reads
 * the tokens of one element and stops at any segment, element, repetition or end boundary.
 * parseSegment loops over elements, merging plain ones into the root map and gathering repeated
 * ones into a MapListImpl stored under the element key. The size helpers count entries through
 * nested repetition lists.
 */
package com.garletia.flatfile.schema.hl7generic

import scala.annotation.tailrec

import com.garletia.flatfile.lexical._
import com.garletia.flatfile.lexical.EdiConstants._
import com.garletia.flatfile.schema.SchemaJavaDefs

object GenericParseHandler {

  class RepetitionException extends RuntimeException {}

  def apply(lexer: DelimiterLexer) = new GenericParseHandler(lexer)
}

class GenericParseHandler(lexer: DelimiterLexer) extends SchemaJavaDefs {

  /**
   * Zero-pads single digits for keys: 7 gives "07", 12 stays "12".
   */
  private def twoDigits(value: Int): String = {
    if (value < 10) {
      return "0" + value
    }
    return value.toString
  }

  /**
   * Component and subcomponent numbers are shifted by one, so the first component of element 3
   * yields key "tag-03-01". Empty tokens store nothing.
   */
  @tailrec
  private def parseElementr(data: ValueMap) {

    def parseSubcompr() {
      if (lexer.token.nonEmpty) {
        val key = "" + lexer.segmentTag + "-" + twoDigits(lexer.getElementNumber) + "-" +
          twoDigits(lexer.getComponentNumber() + 1) + "-" + twoDigits(lexer.getSubComponentNumber() + 1)
        data.put(key, lexer.token)
      }
    }

    def parseCompr() {
      if (lexer.token.nonEmpty) {
        val key = "" + lexer.segmentTag + "-" + twoDigits(lexer.getElementNumber) + "-" +
          twoDigits(lexer.getComponentNumber() + 1)
        data.put(key, lexer.token)
      }
    }

    // The finer of the current and next item types sets the key depth.
    ItemType.finest(lexer.currentType, lexer.nextType) match {
      case ItemType.COMPONENT => parseCompr()
      case ItemType.SUB_COMPONENT => parseSubcompr()
      case _ => {
        if (lexer.token.nonEmpty) {
          val key = "" + lexer.segmentTag + "-" + twoDigits(lexer.getElementNumber)
          data.put(key, lexer.token)
        }
      }
    }

    // At a boundary it returns without advancing, leaving the lexer on the element's last token so
    // the caller steps over the delimiter.
    lexer.nextType match {
      case ItemType.SEGMENT | ItemType.END | ItemType.DATA_ELEMENT | ItemType.REPETITION =>
      case _ =>
        lexer.advance()
        parseElementr(data)
    }
  }

  /**
   * Returns the single map, or a MapListImpl of maps when repetitions follow.
   */
  def parseElement: Object = {
    val data = new java.util.HashMap[String, Object]
    parseElementr(data)
    if (lexer.nextType() == ItemType.REPETITION) {
      val list = new MapListImpl
      list.add(data)
      while (lexer.nextType == ItemType.REPETITION) {
        lexer.advance()
        val data = new java.util.HashMap[String, Object]
        parseElementr(data)
        list.add(data)
      }
      list
    } else {
      data
    }
  }

  def addListWithRepetition(rootData: ValueMap, repetitionList: MapListImpl): Any = {
    val key = "" + lexer.segmentTag + "-" + twoDigits(lexer.getElementNumber)
    // A list whose maps hold no entries is not stored.
    if (getListSize(repetitionList) > 0) rootData.put(key, repetitionList) else ()
  }

  def parseSegment(rootData: ValueMap): ValueMap = {

    var onRepetition = false
    var repetitionList = new MapListImpl

    while (lexer.currentType() != ItemType.SEGMENT && lexer.currentType() != ItemType.END) {

      val data = new java.util.HashMap[String, Object]
      parseElementr(data)

      // While collecting, the list is stored once the next delimiter is no longer a repetition.
      if (onRepetition) {
        repetitionList.add(data)
        if (lexer.nextType != ItemType.REPETITION) {
          addListWithRepetition(rootData, repetitionList)
          onRepetition = false
        }
      } else {
        if (lexer.nextType == ItemType.REPETITION) {
          onRepetition = true
          repetitionList = new MapListImpl
          repetitionList.add(data)
        } else {
          rootData.putAll(data)
        }
      }

      lexer.advance()
    }

    rootData

  }

  // a map holding only a repetition list counts the entries of that list
  def getMapSize(map: ValueMap): Int =
    // A map holding only a list of maps with 3 and 2 entries counts as 5.
    if (map.size == 1 && map.values.iterator.next.isInstanceOf[MapListImpl])
      getListSize(map.values.iterator.next.asInstanceOf[MapListImpl])
    else map.size

  def getListSize(list: MapListImpl): Int = {
    var sum = 0
    list.forEach(map => sum += getMapSize(map))
    sum
  }

}

/*
 * Flattens the tokens from a delimiter lexer into maps keyed by segment tag and zero-padded
 * position numbers. A recursive walker reads one data element's tokens and stops before the next
 * element, segment, repetition or end. parseElement returns one map, or a list of maps when
 * repetitions follow. parseSegment fills one caller-supplied map with consecutive elements. All
 * methods move the same lexer forward, so its position is the state they share.
 */
package com.garletia.flatfile.schema.generic

import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.lexical.{DelimiterLexer, EdiConstants}
import com.garletia.flatfile.schema.SchemaJavaDefs
import com.garletia.flatfile.schema.generic.GenericParseHandler.RepetitionException

import java.util.{ArrayList, HashMap}

import scala.annotation.tailrec

object GenericParseHandler {

  class RepetitionException() extends RuntimeException()

  def apply(
             lexer: DelimiterLexer
           ): GenericParseHandler =
    new GenericParseHandler(lexer)
}

class GenericParseHandler(
                           lexer: DelimiterLexer
                         ) extends SchemaJavaDefs {

  private def twoDigits(value: Int): String = { //  Pads single-digit values with a leading zero
    if (value < 10) "0" + value
    else value.toString
  }

  @tailrec
  private def parseElementr(data: ValueMap): Unit = {

    def parseSubcompr(): Unit = {
      if (lexer.token().nonEmpty) {
        // Component and sub-component numbers get one added, so segment N1, element 2, component
        // 0, sub-component 1 gives the key N1-02-01-02.
        val key = lexer.segmentTag() + "-" + twoDigits(
          lexer.getElementNumber()
        ) + "-" + twoDigits(lexer.getComponentNumber() + 1) + "-" + twoDigits(
          lexer.getSubComponentNumber() + 1
        )
        data.put(key, lexer.token())
      }
    }

    def parseCompr(): Unit = {
      if (lexer.token().nonEmpty) {
        val key = lexer.segmentTag() + "-" + twoDigits(
          lexer.getElementNumber()
        ) + "-" + twoDigits(lexer.getComponentNumber() + 1)
        data.put(key, lexer.token())
      }
    }

    val tpe =
      // The finer of the current and next types sets the key depth, so an element's first token is
      // keyed as a component when a component follows it.
      ItemType.finest(lexer.currentType(), lexer.nextType())

    if (tpe == EdiConstants.ItemType.COMPONENT) {
      parseCompr()
    } else if (tpe == EdiConstants.ItemType.SUB_COMPONENT) {
      parseSubcompr()
    } else {
      // Empty tokens are skipped, so an absent position leaves no key in the map.
      if (lexer.token().nonEmpty) {
        val key = lexer.segmentTag() + "-" + twoDigits(
          lexer.getElementNumber()
        )
        data.put(key, lexer.token())
      }
    }

    lexer.nextType() match {
      // Stopping before these types leaves the lexer on the element's last token; the caller
      // advances past the separator.
      case x
        if x == EdiConstants.ItemType.SEGMENT ||
          x == EdiConstants.ItemType.END ||
          x == EdiConstants.ItemType.DATA_ELEMENT ||
          x == EdiConstants.ItemType.REPETITION => ()
      case _ =>
        lexer.advance()
        parseElementr(data)
    }
  }

  def parseElement: Object = {
    val data: ValueMap = new HashMap[String, Object]()

    parseElementr(data)
    lexer.nextType() match {
      case EdiConstants.ItemType.REPETITION =>
        val list = new ArrayList[Object]()
        list.add(data)
        while (lexer.nextType() == EdiConstants.ItemType.REPETITION) {
          lexer.advance()
          val data: ValueMap = new HashMap[String, Object]()
          parseElementr(data)
          list.add(data)
        }
        list
      case _ =>
        data
    }
  }

  def parseSegment(
                    data: ValueMap
                  ): ValueMap = {
    while (lexer.currentType() == EdiConstants.ItemType.DATA_ELEMENT) {
      parseElementr(data)
      lexer.advance()
    }
    // A repetition left here is not collected as in parseElement; it is rejected instead.
    if (lexer.currentType() == EdiConstants.ItemType.REPETITION) {
      throw new RepetitionException()
    }
    data
  }
}

package com.garletia.flatfile.schema.hl7

import java.util

import com.garletia.flatfile.lexical.DelimiterWriter
import com.garletia.flatfile.schema.SchemaJavaDefs

import scala.collection.JavaConverters._

object HL7WriteHandler {
  class InvalidKeyException(val key: String) extends RuntimeException
  def apply(writer: DelimiterWriter): HL7WriteHandler = new HL7WriteHandler(writer)
}

class HL7WriteHandler(writer: DelimiterWriter) extends SchemaJavaDefs {
  type SimpleListString = java.util.ArrayList[String]

  /* Split key into item position at beginning, and remainder. Note that the
   * remainder might itself contain an item position, separated by hyphen. */
  private def splitPosition(text: String): (Int, String) = {
    // "05-02" gives (5, "02"); "05" gives (5, ""). A non-numeric start makes toInt throw
    // NumberFormatException.
    val pos = text.takeWhile(_ != '-')
    val number = pos.toInt
    if (pos == text) (number, "") else (number, text.substring(pos.length() + 1))
  }

  /**
   * Empty occurrences write nothing but still get a separator, so later positions keep their
   * place.
   */
  def writeRepeated(prefix: String, mapList: MapListImpl): Unit = {
    for (i <- 0 until mapList.size()) {
      if (mapList.get(i).size() > 0) { writeComponent(prefix, mapList.get(i).keySet().asScala.toList, mapList.get(i), false) }
      if (i < mapList.size() - 1) {
        writer.writeRepetitionSeparator()
      }
    }
  }

  def writeSegment(prefix: String, keys: List[String], data: ValueMap) = {
    writeComponent(prefix, keys, data, true)
  }

  def writeComponent(prefix: String, keys: List[String], data: ValueMap, includeSegmentSeparator: Boolean) = {
    var itemIndex = 1
    var compIndex = 1
    var subIndex = 1

    // Sorting works only because the numbers are zero-padded, so "-02" comes before "-10". Indices
    // start at 1, matching the parser's keys.
    keys.sorted.foreach { key =>
      if (key.startsWith(prefix)) {
        val rem = key.substring(prefix.length())
        val (fieldNum, rest1) = splitPosition(rem)

        // If there is a gap in the keys, catch up to the key being processed.
        while (itemIndex < fieldNum) {
          // Nested repeats pass false, so a gap inside one occurrence never writes a data
          // separator.
          if (includeSegmentSeparator)
            writer.writeDataSeparator()
          itemIndex += 1
          compIndex = 1
          subIndex = 1
        }

        if (rest1.nonEmpty) { // There is another component level.
          val (compNum, rest2) = splitPosition(rest1)
          
          // If there is a gap in the keys, catch up to the key being processed.
          while (compIndex < compNum) {
            writer.writeComponentSeparator()
            compIndex += 1
            subIndex = 1
          }

          if (rest2.nonEmpty) { // There is another subcomponent level.
            val (subNum, rest3) = splitPosition(rest2)
            // At most element, component and subcomponent levels are allowed. A fourth level is
            // rejected.
            if (rest3.nonEmpty)
              throw new HL7WriteHandler.InvalidKeyException(key)

            // If there is a gap in the keys, catch up to the key being processed.
            while (subIndex < subNum) {
              writer.writeSubcomponentSeparator()
              subIndex += 1
            }
          }
        } 

        getRequiredValue(key, data) match {
          // A list value is a repeated element; each map is written under the same prefix.
          case mapList: util.ArrayList[ValueMap] =>
            writeRepeated(prefix, mapList)
          case _ =>
            writer.writeToken(getRequiredString(key,data))
        }
      } else {
        throw new HL7WriteHandler.InvalidKeyException(key)
      }
    }
  }

}

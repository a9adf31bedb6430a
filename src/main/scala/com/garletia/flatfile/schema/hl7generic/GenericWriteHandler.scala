package com.garletia.flatfile.schema.hl7generic

import java.util.{ArrayList, Map => JavaMap}

import scala.collection.JavaConverters._

import com.garletia.flatfile.lexical.DelimiterWriter
import com.garletia.flatfile.schema.SchemaJavaDefs

class GenericWriteHandler(writer: DelimiterWriter) extends SchemaJavaDefs {

  type SimpleListString = java.util.ArrayList[String]

  import GenericWriteHandler._

  /** Splits a leading position number off a key remainder, returning the number and the text after the next '-'. */
  private def splitPosition(text: String):(Int, String) = {
    // Takes everything up to the first '-'; "12-3" gives (12, "3") and "5" gives (5, ""). A
    // non-numeric position makes toInt throw NumberFormatException.
    val pos = text.takeWhile(_ != '-')

    (pos.toInt, if (pos == text) "" else text.substring(pos.length + 1))
  }

  private def writeValues(prefix: String, keys: Array[String], data: ValueMap): Unit = {
    var compIndex = 1 // the first component has index 1
    var subIndex = 1 // the first sub component has index 1

    // A lone key equal to the prefix carries no position, so it is written as one token without
    // parsing.
    if (keys.length == 1 && keys(0) == prefix) {
      writer.writeToken(getRequiredString(keys(0), data))
    } else {
      for (key <- keys) {
        if (key.startsWith(prefix)) {
          val rem = key.substring(prefix.length)
          var (compNum, rest1) = splitPosition(rem)

          // Separators are written only while the index catches up to the key's number, so skipped
          // positions stay empty: after component 1, a key for component 4 writes three
          // separators.
          while (compIndex < compNum) {
            writer.writeComponentSeparator()
            compIndex += 1
            subIndex = 1 // We are on a new component, so we should reset the subcomponent index

          }

          // reads the subcomponent
          if (rest1.nonEmpty) {
            val (subNum, rest2) = splitPosition(rest1)
            // Keys here may go at most to component and subcomponent depth; anything deeper is
            // rejected.
            if (rest2.nonEmpty) throw new InvalidKeyException(key)
            while (subIndex < subNum) {
              writer.writeSubcomponentSeparator();
              subIndex += 1;
            }
          }

          writer.writeToken(getRequiredString(key, data));
        }
        else throw new InvalidKeyException(key);
      }

    }
  }

  def writeElement(prefix: String, data: JavaMap[String, Object]) = {
    // Keys are written in sorted order because the indexes only ever move forward.
    val keys = data.keySet().asScala.toArray.sorted
    writeValues(prefix, keys, data)
  }

  def writeElement(prefix: String, list: MapList): Unit = {
    val iter = list.iterator
    while (iter.hasNext) {
      writeElement(prefix, iter.next())
    }
  }

  def writeRepeated(prefix: String, mapList: MapListImpl) = {
    for (i <- (0 until mapList.size)) {
      // An empty repetition is skipped but still gets its separator, so later repetitions keep
      // their positions.
      if (mapList.get(i).size() > 0)
        writeComponent(prefix, mapList.get(i).keySet().asScala.toList, mapList.get(i), false)
      if (i < mapList.size() - 1) writer.writeRepetitionSeparator()
    }
  }

  def writeSegment(prefix: String, keys: List[String], data: JavaMap[String, Object]) = {
    writeComponent(prefix, keys, data, true)
  }

  def writeComponent(prefix: String, keys: List[String], data: JavaMap[String, Object],
                     includeSegmentSeparator: Boolean): Unit = {
    var itemIndex = 1 // the first item has index 1
    var compIndex = 1 // the first component has index 1
    var subIndex = 1 // the first sub component has index 1

    for (key <- keys.sorted) {
      if (key.startsWith(prefix)) {
        val rem = key.substring(prefix.length)
        val (fieldNum, rest1) = splitPosition(rem)
        while (itemIndex < fieldNum) {
          // Inside a repetition the field index still advances, but no data separator is written.
          if (includeSegmentSeparator) writer.writeDataSeparator()
          itemIndex = itemIndex + 1
          compIndex = 1 // We are on a new item, so we should reset the component index
          subIndex = 1 // We are on a new item, so we should reset the subcomponent index
        }

        // reads the component
        if (rest1.nonEmpty) {
          val (compNum, rest2) = splitPosition(rest1)
          while (compIndex < compNum) {
            writer.writeComponentSeparator();
            compIndex = compIndex + 1;
            subIndex = 1 // We are on a new component, so we should reset the subcomponent index
          }

          // reads the subcomponent
          if (rest2.nonEmpty) {
            val (subNum, rest3) = splitPosition(rest2)
            if (rest3.nonEmpty) throw new InvalidKeyException(key);
            while (subIndex < subNum) {
              writer.writeSubcomponentSeparator();
              subIndex = subIndex + 1;
            }
          }
        }

        getRequiredValue(key, data) match {
          // A list value is written as repetitions under the same prefix instead of as a single
          // token.
          case value: ArrayList[JavaMap[String, Object]] @unchecked => writeRepeated(prefix, value)
          case _ =>
            writer.writeToken(getRequiredString(key, data));
        }

      }
      else throw new InvalidKeyException(key)
    }
  }

}

object GenericWriteHandler {
  class InvalidKeyException(val key: String) extends java.lang.RuntimeException

  def apply(writer: DelimiterWriter): GenericWriteHandler =
    new GenericWriteHandler(writer)
}

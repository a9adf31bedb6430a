/*
 * Reads and writes a "varies" field as a generic list, handing the actual element work to
 * GenericParseHandler and GenericWriteHandler, and only with delimiter-based lexers and writers.
 * On write, a plain String becomes a single token. A map is written as one element whose name
 * prefix is cut from one of its keys. A collection of maps is written element by element with
 * repetition separators between them.
 */
package com.garletia.flatfile._1._3._0.lib.schema.generic

import scala.annotation.tailrec

import com.garletia.flatfile._1._3._0.lib.lexical._
import com.garletia.flatfile._1._3._0.lib.lexical.TypeFormatConstants._
import com.garletia.flatfile._1._3._0.lib.schema.SchemaJavaDefs
import com.garletia.flatfile._1._3._0.lib.schema.generic.GenericWriteHandler.InvalidKeyException

class VariesFormat(minl: Int, maxl: Int) extends TypeFormat with SchemaJavaDefs {
  import scala.collection.JavaConverters._

  override def typeCode = "varies"
  override def genericType = GenericType.LIST

  /**
   * Parsing works only with a DelimiterLexer; any other lexer raises IllegalStateException.
   */
  override def parse(lexer: LexerBase): AnyRef = {
    lexer match {
      case lb: DelimiterLexer =>
        GenericParseHandler(lb).parseElement
      case _ =>
        throw new IllegalStateException("VariesFormat not supported")
    }
  }

  /** Takes the key up to (but not including the text after) its second '-'. */
  private def splitKeyPrefix(key: String): String = {
    // count is how many more dashes may be passed. The dash met when count is 0 is appended before
    // stopping, so "ab-12-cd" gives "ab-12-" and a key with fewer than two dashes comes back
    // whole.
    @tailrec
    def splitr(count: Int, rem: List[Char], builder: StringBuilder): Unit = {
      rem match {
        case h :: t =>
          builder += h
          if (h != '-') splitr(count, t, builder)
          else if (count > 0) splitr(count - 1, t, builder)
        case _ => // done
      }
    }
    val builder = new StringBuilder
    splitr(1, key.toList, builder)
    builder.toString
  }

  /**
   * An empty map writes nothing. The prefix comes from whichever key the map's iterator yields
   * first.
   */
  private def writeMap(data: java.util.Map[String,AnyRef], writer: DelimiterWriter) = {
    val anykey = data.keySet.iterator()
    if (anykey.hasNext()) {
      val prefix = splitKeyPrefix(anykey.next())
      try {
        GenericWriteHandler(writer).writeElement(prefix, data)
      } catch {
        // A key rejected by the handler is rethrown as WriteException naming that key.
        case x: InvalidKeyException =>
          throw new WriteException("Invalid value key " + x.key + " in 'varies' field")
      }
    }
  }

  override def write(value: AnyRef, writer: WriterBase): Unit = {
    (value, writer) match {
      // A String is written as one token whatever the writer type.
      case (s: String, _) =>
        writer.writeToken(s)
      case (m: java.util.Map[String, AnyRef], d: DelimiterWriter) =>
        writeMap(m, d)
      case (l: java.util.Collection[_], d: DelimiterWriter) =>
        // write separators between elements
        l.asScala.toList match {
          case Nil =>
          case h :: t =>
            writeMap(h.asInstanceOf[java.util.Map[String,AnyRef]], d)
            t.foreach(m => {
              d.writeRepetitionSeparator
              writeMap(m.asInstanceOf[java.util.Map[String,AnyRef]], d)
            })
        }
      // Reached with a delimiter writer when the value is not a String, Map or Collection.
      case (_, _: DelimiterWriter) =>
        throw new WriteException("Unsupported value type " + value.getClass + " for 'varies'")
      // A map paired with a non-delimiter writer is rejected the same way parse rejects
      // non-delimiter lexers.
      case (_: java.util.Map[String, AnyRef], _) =>
        throw new IllegalStateException("VariesFormat not supported")
    }
  }

  def minLength: Int = minl
  def maxLength: Int = maxl
}

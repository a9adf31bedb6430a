/*
 * Reads and writes HL7 'varies' fields, typed as lists, by passing the work to the generic parse
 * and write handlers. Parsing needs a DelimiterLexer. Strings go to any writer as one token, while
 * maps and collections need a DelimiterWriter.
 */
package com.garletia.flatfile.schema.hl7generic

import com.garletia.flatfile.lexical._
import com.garletia.flatfile.lexical.TypeFormatConstants.GenericType
import com.garletia.flatfile.schema.SchemaJavaDefs
import com.garletia.flatfile.schema.hl7generic.GenericWriteHandler._

import scala.collection.JavaConverters._

class VariesFormat(minl: Int, maxl: Int) extends TypeFormat with SchemaJavaDefs {
  override def typeCode(): String = "varies"

  override def genericType(): GenericType = GenericType.LIST

  /**
   * Any lexer other than a DelimiterLexer raises IllegalStateException.
   */
  override def parse(lexer: LexerBase): AnyRef = lexer match {
    case d:DelimiterLexer => GenericParseHandler(d).parseElement
    case _ => throw new IllegalStateException("VariesFormat not supported")
  }

  // Copies the key up to (but not past) its second '-' separator
  private def splitKeyPrefix(key: String): String = {
    val builder = new StringBuilder
    def splitr(count: Int, rem:List[Char]):Unit = rem match {
      case Nil =>
      case h::t =>
        builder += h
        if(h != '-')splitr(count, t)
        else {
          if(count > 0)splitr(count - 1, t)
        }
    }
    // A starting count of 1 lets the first '-' pass and stops once the second is copied, so
    // "AB-1-2" yields "AB-1-". A key with fewer than two dashes is copied whole.
    splitr(1, key.toList)
    builder.toString()
  }

  private def writeMap(data: ValueMap, writer:DelimiterWriter): Unit = {
    // The element prefix comes from whichever key the set yields first. An empty map writes
    // nothing.
    val anykey = data.keySet.iterator
    if(anykey.hasNext) {
      val prefix = splitKeyPrefix(anykey.next())
      try {
        GenericWriteHandler(writer).writeElement(prefix, data)
      } catch {
        case e: InvalidKeyException => throw new WriteException("Invalid value key " + e.key + " in 'varies' field")
      }
    }
  }

  /**
   * Cases are tried in order, so a String is written as a single token before the delimiter-only
   * cases are checked.
   */
  override def write(value: AnyRef, writer: WriterBase): Unit = (value, writer) match {
    case (s:String, _) => writer.writeToken(s)
    case (m:ValueMap, d:DelimiterWriter) =>
      writeMap(m, d)

    case (c:ValueCollection, w:DelimiterWriter) =>
      // An empty collection writes nothing.
      c.asScala.toList match {
        case Nil =>
        case h::t =>
          writeMap(h, w)
          t.foreach{ case x:ValueMap =>
            // Each map after the first is preceded by a repetition separator.
            w.writeRepetitionSeparator()
            writeMap(x, w)
          }
      }

    case (v, _:DelimiterWriter) =>
      throw new WriteException("Unsupported value type " + v.getClass + " for 'varies'")

    case (_:ValueMap, _) => // Invalid
      throw new IllegalStateException("VariesFormat not supported")
  }

  override def minLength(): Int = minl

  override def maxLength(): Int = maxl
}

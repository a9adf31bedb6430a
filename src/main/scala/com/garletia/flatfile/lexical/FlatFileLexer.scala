package com.garletia.flatfile.lexical

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.nio.charset.Charset

import com.garletia.flatfile.lexical.EdiConstants.ItemType

/**
 * Reads fixed-width records. Terminated records each end at a line break (LF, CR or CR LF; blank lines are
 * passed over); otherwise records follow each other and their lengths come from the schema. In binary mode the
 * data is read as bytes: a value's token is its bytes decoded with the character set, and the bytes themselves
 * are kept for binary formats.
 * Otherwise the data is read as characters. The lexer is on SEGMENT at the start of each record, on DATA_ELEMENT
 * after a value was loaded, and on END after the data; at the start of a record the token and the segment tag are
 * the tag that tagOf (set by the parser) finds for the record. The zoned sign tables map a sign character to
 * its digit.
 * Unlike the rest of this package it is Scala: ZonedFormat reads the sign tables as Scala `Map[Char, Char]`,
 * a type Java cannot declare (the same holds for FlatFileWriter).
 */
class FlatFileLexer(in: InputStream, charset: Charset, binary: Boolean, terminated: Boolean, missChar: Int,
    lenient: Boolean, zonedPositive: Map[Char, Char], zonedNegative: Map[Char, Char]) extends LexerBase(in) {

  // units (chars, or bytes as chars 0-255 in binary mode) of the current record, or read ahead when unterminated
  private val data = new java.lang.StringBuilder
  private var column = 0
  private var bytes = new Array[Byte](0)

  /** Finds the tag of the record the lexer has just moved to. */
  var tagOf: FlatFileLexer => String = (_: FlatFileLexer) => ""
  private val (lineFeed, carriageReturn, missUnit) =
    if (binary) (unitOf('\n'), unitOf('\r'), if (missChar == 0xFFFF) 0xFF else if (missChar < 0) -1 else unitOf(missChar.toChar))
    else ('\n'.toInt, '\r'.toInt, missChar)

  private def unitOf(ch: Char): Int = {
    val b = String.valueOf(ch).getBytes(charset)
    if (b.length == 1) b(0) & 0xFF else -1
  }

  private def read(): Int = if (binary) stream.read() else reader.read()

  override def init(): Unit = {
    if (!binary) reader = new BufferedReader(new InputStreamReader(stream, charset))
    startRecord()
  }

  private def startRecord(): Unit = {
    if (terminated) {
      data.setLength(0)
      var unit = read()
      // blank lines are passed over
      while (unit == lineFeed || unit == carriageReturn) unit = read()
      val empty = unit < 0
      while (unit >= 0 && unit != lineFeed && unit != carriageReturn) {
        data.append(unit.toChar)
        unit = read()
      }
      currentType = if (empty) ItemType.END else ItemType.SEGMENT
    } else {
      data.delete(0, column)
      currentType = if (fill(1)) ItemType.SEGMENT else ItemType.END
    }
    column = 0
    token.setLength(0)
    segmentTag = ""
    if (currentType == ItemType.SEGMENT) {
      segmentNumber += 1
      segmentTag = tagOf(this)
      token.append(segmentTag)
    }
  }

  // reads ahead (unterminated records) until count units are there or the data ends
  private def fill(count: Int): Boolean = {
    var unit = 0
    while (!terminated && data.length < count && { unit = read(); unit >= 0 }) data.append(unit.toChar)
    data.length >= count
  }

  private def raw(from: Int, until: Int): Array[Byte] = Array.tabulate(until - from)(i => data.charAt(from + i).toByte)

  private def text(from: Int, until: Int): String =
    if (binary) new String(raw(from, until), charset) else data.substring(from, until)

  /** Text of the current record from offset for length units (shorter at the end of the data), not consumed. */
  def peek(offset: Int, length: Int): String = {
    fill(column + offset + length)
    val from = Math.min(data.length, column + offset)
    text(from, Math.min(data.length, from + length))
  }

  /** Units left in the current record (terminated records only). */
  def remaining: Int = data.length - column

  /**
   * Load the next value: quant units of the data (bytes in binary mode), of which the token keeps at most width.
   * Returns false when the value is missing: nothing left to read, or only the missing character. Data that ends
   * inside the value is an error unless the lexer is lenient.
   */
  def load(width: Int, quant: Int): Boolean = {
    fill(column + quant)
    val avail = Math.min(quant, data.length - column)
    if (avail < quant && !lenient)
      throw new LexicalException(s"record ${segmentNumber} too short for value at column ${column + 1}")
    val until = column + Math.min(avail, width)
    if (binary) bytes = raw(column, until)
    token.setLength(0)
    token.append(text(column, until))
    var missing = true
    for (i <- column until column + avail) if (data.charAt(i) != missUnit) missing = false
    column += avail
    currentType = ItemType.DATA_ELEMENT
    avail > 0 && !missing
  }

  /** Raw bytes of the last value loaded in binary mode. */
  def tokenBytes: Array[Byte] = bytes

  /** Move to the start of the next record, dropping what is left of the current one (terminated records). */
  override def advance(): Unit = startRecord()

  /** Skip the current record; records without terminators can't be told apart then, so all the data is skipped. */
  override def discardSegment(): Unit = {
    if (!terminated) {
      while (read() >= 0) {}
      data.setLength(0)
      column = 0
    }
    startRecord()
  }

  def getMissingChar: Int = missChar

  def isLenient: Boolean = lenient

  def isBinary: Boolean = binary

  def getZonedPositiveChars: Map[Char, Char] = zonedPositive

  def getZonedNegativeChars: Map[Char, Char] = zonedNegative
}

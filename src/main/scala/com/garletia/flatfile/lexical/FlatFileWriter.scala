package com.garletia.flatfile.lexical

import java.io.OutputStream
import java.nio.charset.Charset

/**
 * Writes fixed-width records: the formats write each value at its full width, and each record ends with the
 * segment terminator text (which may be empty). The zoned sign tables map a digit to its sign character.
 */
class FlatFileWriter(out: OutputStream, charset: Charset, segTerm: String, zonedPositive: Map[Char, Char],
    zonedNegative: Map[Char, Char]) extends WriterBase(out, charset) {

  /** Write a character count times; U+FFFF writes bytes 0xFF (high values). */
  def writeChar(count: Int, ch: Char): Unit =
    if (ch == '\uFFFF') writeBytes(Array.fill(count)(0xFF.toByte))
    else for (_ <- 0 until count) writer.write(ch)

  /** Write bytes as they are (binary values). */
  def writeBytes(bytes: Array[Byte]): Unit = {
    writer.flush()
    out.write(bytes)
  }

  /** End a record. */
  def endSegment(): Unit = {
    writer.write(segTerm)
    segmentCount += 1
  }

  def getZonedPositiveChars: Map[Char, Char] = zonedPositive

  def getZonedNegativeChars: Map[Char, Char] = zonedNegative
}

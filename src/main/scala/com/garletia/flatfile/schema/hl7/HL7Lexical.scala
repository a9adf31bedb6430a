package com.garletia.flatfile.schema.hl7

import java.io._
import java.nio.charset.Charset
import java.util

import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.lexical.{DelimiterLexer, DelimiterWriter, EdiConstants, LexicalException}

/**
 * Lexer for HL7 ER7 text. The delimiters come from the start of the MSH segment and the character
 * set, when none is given, from MSH-18 (else ASCII). Segments end with CR; LF and CR LF are taken
 * as CR too. The MSH encoding characters (MSH-2) are read as one element, and the standard escape
 * sequences for the delimiters (\F\, \S\, \T\, \R\, \E\) are decoded; other escapes are kept as
 * they are.
 */
class HL7Lexer(in: InputStream, charSet: Charset, substitution: Int) extends DelimiterLexer(in, substitution) {

  private var header: Array[Byte] = _
  var charset: Charset = charSet

  def fieldSeparator: Char = dataSeparator.toChar

  /** The five delimiters: field, component, repetition, escape, subcomponent. */
  def delimiters: String =
    new String(Array(dataSeparator, componentSeparator, repetitionSeparator, releaseIndicator, subCompSeparator)
      .filter(_ >= 0).map(_.toChar))

  private def readHeader(): Array[Byte] = {
    val buf = new ByteArrayOutputStream
    var b = stream.read()
    while (b >= 0 && b != '\r' && b != '\n') {
      buf.write(b)
      b = stream.read()
    }
    buf.write('\r')
    buf.toByteArray
  }

  private def lineReader(is: InputStream): Reader =
    new FilterReader(new BufferedReader(new InputStreamReader(is, charset))) {
      override def read(): Int = {
        val ch = super.read()
        if (ch == '\n') '\r' else ch
      }
    }

  /** Reads the MSH segment and leaves the lexer on its tag; the rest of the input is not read yet. */
  @throws(classOf[LexicalException])
  override def init(): Unit = {
    header = readHeader()
    val text = new String(header, EdiConstants.ASCII_CHARSET)
    if (!text.startsWith(HL7SchemaDefs.mshKey) || text.length < 5) {
      throw new LexicalException("Message must start with an MSH segment")
    }
    dataSeparator = text.charAt(3)
    val encoding = text.substring(4).takeWhile(c => c != dataSeparator && c != '\r')
    def encodingChar(index: Int): Int = if (index < encoding.length) encoding.charAt(index) else -1
    componentSeparator = encodingChar(0)
    repetitionSeparator = encodingChar(1)
    releaseIndicator = encodingChar(2)
    subCompSeparator = encodingChar(3)
    segmentTerminator = '\r'
    if (charset == null) {
      // MSH-18 is field 17 after the tag, as MSH-1 is the field separator itself
      val fields = text.split(java.util.regex.Pattern.quote(dataSeparator.toChar.toString), -1)
      val code = if (fields.length > 17) fields(17).takeWhile(c => c != repetitionSeparator && c != '\r') else ""
      charset = HL7SchemaDefs.charEncodings.get(code).map(Charset.forName).getOrElse(EdiConstants.ASCII_CHARSET)
    }
    reader = lineReader(new ByteArrayInputStream(header))
    advance(ItemType.SEGMENT)
  }

  /** Goes back to the start of the MSH segment, now reading on into the rest of the input. */
  def restart(): Unit = {
    reader = lineReader(new SequenceInputStream(new ByteArrayInputStream(header), stream))
    segmentNumber = 0
    advance(ItemType.SEGMENT)
  }

  override def advance(): Unit = {
    if (currentType == ItemType.SEGMENT && nextType == ItemType.DATA_ELEMENT && segmentTag == HL7SchemaDefs.mshKey) {
      // MSH-2 holds the delimiters themselves
      token.setLength(0)
      currentType = ItemType.DATA_ELEMENT
      elementNumber = 1
      repetitionNumber = 0
      componentNumber = 0
      subComponentNumber = 0
      var ch = reader.read()
      while (ch >= 0 && ch != dataSeparator && ch != segmentTerminator) {
        token.append(ch.toChar)
        ch = reader.read()
      }
      nextType = if (ch == dataSeparator) ItemType.DATA_ELEMENT else if (ch < 0) ItemType.END else ItemType.SEGMENT
    } else super.advance()
  }

  override def handleEscape(build: java.lang.StringBuilder): Unit = {
    val seq = new java.lang.StringBuilder
    var ch = reader.read()
    while (ch >= 0 && ch != releaseIndicator && ch != segmentTerminator) {
      seq.append(ch.toChar)
      ch = reader.read()
    }
    seq.toString match {
      case "F" => build.append(dataSeparator.toChar)
      case "S" => build.append(componentSeparator.toChar)
      case "T" => build.append(subCompSeparator.toChar)
      case "R" => build.append(repetitionSeparator.toChar)
      case "E" => build.append(releaseIndicator.toChar)
      case other => build.append(releaseIndicator.toChar).append(other).append(releaseIndicator.toChar)
    }
  }
}

/**
 * Writer for HL7 ER7 text with the five delimiters given (field, component, repetition, escape,
 * subcomponent); segments end with CR. Delimiters in values are written as escape sequences.
 */
class HL7Writer(out: OutputStream, charSet: Charset, delims: String, substitution: Int)
  extends DelimiterWriter(out, charSet, delims.charAt(0), delims.charAt(1), delims.charAt(4), delims.charAt(2), '\r',
    null, -1, delims.charAt(3), substitution, '.', null) {

  override protected def convertEscape(ch: Char): String = {
    val code = ch match {
      case c if c == dataSeparator => "F"
      case c if c == componentSeparator => "S"
      case c if c == subCompSeparator => "T"
      case c if c == repetitionSeparator => "R"
      case c if c == releaseIndicator => "E"
      case c => "X" + "%02X".format(c.toInt)
    }
    s"${releaseIndicator.toChar}$code${releaseIndicator.toChar}"
  }

  /** Writes text as it is, without escapes (for the MSH delimiters). */
  def writeRaw(text: String): Unit = writer.write(text)

  override def init(props: util.Map[String, Object]): Unit = {}

  override def term(props: util.Map[String, Object]): Unit = writer.flush()
}

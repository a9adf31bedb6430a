package com.garletia.flatfile.schema.yaml

import java.io.Writer

import com.garletia.flatfile.schema.model.SegmentPosition

/**
 * Writes YAML text a pair at a time. A grouping is an item of a list: in flow style on one line
 * (`- { a: 1, b: 2 }`) or in block style, a pair a line below the dash. An embedded grouping is a
 * flow map as the value of a key. Keys of lists go on lines of their own, with the items at the same
 * indent. indentCount is the block indent level (two spaces a level).
 */
class YamlFormatter(writer: Writer) extends YamlDefs {
  var indentCount = 0

  // One entry per open grouping: true for flow style, with whether a pair has been written in it.
  private var flows: List[(Boolean, Boolean)] = Nil
  private var dashPending = false
  private var lineOpen = false

  private def inFlow = flows.nonEmpty && flows.head._1

  private def startLine(): Unit = {
    if (lineOpen) writer.write('\n')
    writer.write(" " * (2 * (if (dashPending) indentCount - 1 else indentCount)))
    if (dashPending) writer.write("- ")
    dashPending = false
    lineOpen = true
  }

  /** Write text as the next pair of the current grouping. */
  private def pair(text: String): this.type = {
    if (inFlow) {
      if (flows.head._2) writer.write(", ")
      flows = (true, true) :: flows.tail
    } else startLine()
    writer.write(text)
    this
  }

  private def quote(text: String) = "'" + text.replace("'", "''") + "'"

  private def plain(text: String) = text.nonEmpty && text.head.isLetter && text.forall(c => c.isLetterOrDigit || c == '_') &&
    !Set("true", "false", "yes", "no", "on", "off", "null", "y", "n").contains(text.toLowerCase)

  private def optionalQuote(text: String) = if (plain(text)) text else quote(text)

  def keyValuePair(key: String, value: Any): this.type = pair(key + ": " + value)
  def keyValueQuote(key: String, value: String): this.type = pair(key + ": " + quote(value))
  def keyValueOptionalQuote(key: String, value: String): this.type = pair(key + ": " + optionalQuote(value))
  def keyQuoteValueQuote(key: String, value: String): this.type = pair(quote(key) + ": " + quote(value))

  /** A count, left out when 1 (0 is written as unlimited). */
  def keyCountOptionalPair(key: String, count: Int): this.type =
    if (count == 1) this else if (count == 0) keyValueQuote(key, unboundedCount) else keyValuePair(key, count)

  def keyNonzeroOptionalPair(key: String, value: Int): this.type = if (value == 0) this else keyValuePair(key, value)

  /** The slot of a position, when it has one. */
  def keySimplePositionOptionalPair(key: String, position: SegmentPosition): this.type =
    if (position.slot.isEmpty) this else keyValueQuote(key, position.slot)

  /** A key whose value (a list or a grouping) follows on the next lines. */
  def keyLine(key: String): this.type = pair(key + ":")

  /** A key whose value (an embedded grouping) follows on the same line. */
  def writeKey(key: String): this.type = pair(key + ": ")

  def openGrouping: this.type = openGrouping(false)

  def openGrouping(flow: Boolean): this.type = {
    if (flow) {
      indentCount += 1
      dashPending = true
      startLine()
      indentCount -= 1
      writer.write("{ ")
    } else {
      indentCount += 1
      dashPending = true
    }
    flows = (flow, false) :: flows
    this
  }

  def closeGrouping: this.type = {
    if (flows.head._1) writer.write(" }") else indentCount -= 1
    flows = flows.tail
    this
  }

  def openEmbeddedGrouping: this.type = {
    writer.write("{ ")
    flows = (true, false) :: flows
    this
  }

  def closeEmbeddedGrouping: this.type = closeGrouping

  /** A line of text as it is. */
  def writeIndented(text: String): this.type = {
    startLine()
    writer.write(text)
    this
  }

  /** End the last line and flush. */
  def close(): Unit = {
    if (lineOpen) writer.write('\n')
    lineOpen = false
    writer.flush()
  }
}

package com.garletia.flatfile.schema.x12

/**
 * Control numbers for the writer, asked for in interchange, group, set order. The interchange
 * identifier joins ISA05 to ISA08; group and set calls also get GS02 and GS03.
 */
trait X12NumberProvider {
  def interchangeIdentifier(senderQual: String,
                            senderId: String,
                            receiverQual: String,
                            receiverId: String): String
  def nextInterchange(interchange: String): Int
  def nextGroup(interchange: String, senderCode: String, receiverCode: String): Int
  /**
   * Set numbers come back as a String, while interchange and group numbers are Int.
   */
  def nextSet(interchange: String, senderCode: String, receiverCode: String): String
}

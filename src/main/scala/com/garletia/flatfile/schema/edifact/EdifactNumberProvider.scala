/*
 * Allocates EDIFACT control numbers: contextToken turns a sender and receiver pair into a String,
 * and each next method takes a String context and returns the next interchange, group or message
 * number as a String.
 */
package com.garletia.flatfile.schema.edifact

// Number Management

trait EdifactNumberProvider {
  def contextToken(senderId: String, senderQual: String, receiverId: String, receiverQual: String): String
  def nextInterchange(context: String): String
  def nextGroup(context: String, senderId: String, senderQual: String, receiverId: String, receiverQual: String): String
  def nextMessage(context: String, msgType: String, msgVersion: String, msgRelease: String, agency: String, associationCode: String): String
}

/*
 * Issues interchange, group and message control numbers from three independent in-memory counters,
 * each starting at 0 and returning its incremented value as a string, so the first call of each
 * yields "1"; the context and party arguments are ignored.
 */
package com.garletia.flatfile.schema.edifacttools

import com.garletia.flatfile.schema.edifact.EdifactNumberProvider

class DefaultEdifactNumberProvider extends EdifactNumberProvider {
  var interNum = 0
  var groupNum = 0
  var messageNum = 0

  /**
   * Every sender and receiver pair gets the same empty token.
   */
  override def contextToken(
    senderId: String,
    senderQual: String,
    receiverId: String,
    receiverQual: String
  ): String = ""

  override def nextInterchange(context: String): String = {
    interNum = interNum + 1
    interNum.toString
  }

  override def nextGroup(
    context: String,
    senderId: String,
    senderQual: String,
    receiverId: String,
    receiverQual: String
  ): String = {
    groupNum = groupNum + 1
    groupNum.toString
  }

  override def nextMessage(
    context: String,
    msgType: String,
    msgVersion: String,
    msgRelease: String,
    agency: String,
    associationCode: String
  ): String = {
    messageNum = messageNum + 1
    messageNum.toString
  }

}

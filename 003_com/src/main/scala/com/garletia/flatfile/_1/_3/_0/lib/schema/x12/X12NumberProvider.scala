package com.garletia.flatfile._1._3._0.lib.schema.x12

trait X12NumberProvider {
  def interchangIdentifier(senderId: String,
                           receiverId: String,
                           date: String,
                           time: String): String
  def nextInterchange(senderId: String): Int
  def nextGroup(senderId: String, receiverId: String, groupType: String): Int
  /**
   * Set numbers come back as a String, while interchange and group numbers are Int.
   */
  def nextSet(senderId: String, receiverId: String, setType: String): String
}

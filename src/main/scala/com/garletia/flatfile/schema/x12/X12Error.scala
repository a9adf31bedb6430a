/*
 * Holds one X12 error as an immutable record: where it occurred (segment and tag), whether it is
 * fatal, its type, code, text and level, and the interchange, group and transaction it belongs to.
 */
package com.garletia.flatfile.schema.x12

import com.garletia.flatfile.lexical.x12.X12Constants.{ErrorLevel, ErrorType}

/**
 * As a case class, equality and hashCode compare all ten fields, so errors differing only in text
 * are distinct.
 */
case class X12Error(segment: Int,
                    segTag: String,
                    fatal: Boolean,
                    errorType: ErrorType,
                    errorCode: String,
                    errorText: String,
                    errorLevel: ErrorLevel,
                    interchangeId : Int,
                    groupId: Int,
                    transactionId: String) {

  /**
   * These getX methods only return the case-class fields, giving bean-style accessors for Java
   * callers.
   */
  def getSegment: Int = segment

  def getSegTag: String = segTag

  def getFatal: Boolean = fatal

  def getErrorType: ErrorType = errorType

  def getErrorCode: String = errorCode

  def getErrorText: String = errorText

  def getErrorLevel: ErrorLevel = errorLevel

  def getInterchangeId: Int = interchangeId

  def getGroupId: Int = groupId

  def getTransactionId: String = transactionId
}

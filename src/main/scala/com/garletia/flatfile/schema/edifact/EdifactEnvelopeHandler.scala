/*
 * Declares the four sender and receiver identity fields, an error record tied to one of them, and
 * one handler method each for the EDIFACT UNB, UNG and UNH headers, which takes a String-keyed
 * Java map and returns an untyped Object.
 */
package com.garletia.flatfile.schema.edifact

import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment.SyntaxError

object IdenParamsErrorLocation extends Enumeration {
  type IdenParamsErrorLocation = Value
  val SenderIdPartner, SenderQualifierPartner, ReceiverIdPartner, ReceiverQualifierPartner = Value
}

/**
 * errorLocation records which of the four identity values the syntax error applies to.
 */
case class EdifactHandlerIdentityParamsError(error: SyntaxError, text: String, errorLocation: IdenParamsErrorLocation.IdenParamsErrorLocation)

trait EdifactEnvelopeHandler {
  def handleUnb(map: java.util.Map[String, AnyRef]): Object
  def handleUng(map: java.util.Map[String, AnyRef]): Object
  def handleUnh(map: java.util.Map[String, AnyRef]): Object
}

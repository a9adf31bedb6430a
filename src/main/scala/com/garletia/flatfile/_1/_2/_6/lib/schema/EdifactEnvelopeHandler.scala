/*
 * Callbacks for EDIFACT envelope header segments, each given as a string-keyed field map.
 */
package com.garletia.flatfile._1._2._6.lib.schema

import java.util

trait EdifactEnvelopeHandler {
  def handleUnb(unb: util.Map[String, AnyRef]): AnyRef
  /**
   * Only this handler returns a typed error result.
   */
  def handleUng(ung: util.Map[String, AnyRef]): EdifactHandlerError
  def handleUnh(unh: util.Map[String, AnyRef]): AnyRef
}

/*
 * Callbacks receiving ISA, GS and ST segment field maps, each returning an untyped result.
 */
package com.garletia.flatfile.schema.x12

import java.util

trait X12EnvelopeHandler {
  def handleIsa(isa: util.Map[String,Any]): Any
  def handleGs(gs: util.Map[String,Any]): Any
  def handleSt(st: util.Map[String,Any]): Any
}

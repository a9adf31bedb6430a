/*
 * Envelope handler that ignores the MSH field map and always returns the structure given to its
 * constructor.
 */
package com.garletia.flatfile.schema.hl7tools

import java.util

import com.garletia.flatfile.schema.hl7.HL7EnvelopeHandler
import com.garletia.flatfile.schema.model.Structure

import util.{Map => jMap}

class DefaultHL7EnvelopeHandler(structure: Structure) extends HL7EnvelopeHandler {
  override def handleMsh(map:jMap[String,Object]): Structure = {
      structure
  }
}

/*
 * Works out which message structure an HL7 header names, and leaves building that structure from
 * the header to subclasses through handleMsh.
 */
package com.garletia.flatfile._1._3._0.lib.schema.hl7

import com.garletia.flatfile._1._3._0.lib.lexical.LexicalException
import com.garletia.flatfile._1._3._0.lib.schema.model.Structure

abstract class HL7EnvelopeHandler {
  /**
   * Tries an explicit structure id first, then the ACK code, then eventStructs nested by event
   * code and then structure code.
   */
  @throws(classOf[LexicalException])
  def getMessageStructure(msh: java.util.Map[String, Any], eventStructs: java.util.Map[String, Any]): Option[String] = {
    if (msh.containsKey(HL7SchemaDefs.mshStructureIdKey)) {
      Some(msh.get(HL7SchemaDefs.mshStructureIdKey).asInstanceOf[String])
    } else if ("ACK".equals(msh.get(HL7SchemaDefs.mshStructureCodeKey))) {
      Some("ACK")
    } else {
      val eventId = msh.get(HL7SchemaDefs.mshEventCodeKey)
      val structId = msh.get(HL7SchemaDefs.mshStructureCodeKey)
      val controlMap = eventStructs.get(eventId).asInstanceOf[java.util.Map[Any, Any]]
      // None when the event code is unknown or its map lacks the structure code.
      if ((controlMap == null) || (!controlMap.containsKey(structId))) {
        None
      } else {
        Some(controlMap.get(structId).asInstanceOf[String])
      }
    }
  }

  @throws(classOf[LexicalException])
  def handleMsh(msh: java.util.Map[String, Any]): Structure
}

package com.garletia.flatfile.schema.hl7

import com.garletia.flatfile.lexical.LexicalException
import com.garletia.flatfile.schema.model.{Segment, Structure}

abstract class HL7EnvelopeHandler  {
  /**
    * Return the message structure/type from the message header
    * @param msh MSH composite as a map
    * @param eventStructs Appropriate table for looking up
    * @param mshSegment MSH segment definition
    */
  @throws(classOf[LexicalException])
  def getMessageStructure(msh: java.util.Map[String, AnyRef], eventStructs: java.util.Map[String, AnyRef], mshSegment: Segment): Option[String] = {
    msh.get(HL7SchemaDefs.mshStructure(mshSegment).key) match {
      case map: java.util.Map[String, AnyRef] => {
        // An explicit structure id in the message type wins over both the ACK check and the event
        // lookup.
        if (map.containsKey(HL7SchemaDefs.msgMessageStructureKey)) { // structure ID present in message type
          Some(map.get(HL7SchemaDefs.msgMessageStructureKey).asInstanceOf[String])
        } else if ("ACK" == map.get(HL7SchemaDefs.msgMessage(mshSegment).key)) {
          Some("ACK")
        } else {
          // lookup based on trigger event & message type
          val eventId = map.get(HL7SchemaDefs.msgTrigger(mshSegment).key)
          val messageCode = map.get(HL7SchemaDefs.msgMessage(mshSegment).key)
          // The table is keyed by trigger event, then by message code. A missing event or code
          // yields None rather than an error.
          val codeStructs = eventStructs.get(eventId).asInstanceOf[java.util.Map[String, AnyRef]]
          if (codeStructs != null && codeStructs.containsKey(messageCode)) {
            Some(codeStructs.get(messageCode).asInstanceOf[String])
          }
          else None
        }
      }
      // A message type given as a plain string is used directly as the structure id.
      case strVal: String => Some(strVal)
      // An absent or unexpected message type gives None.
      case _ => None
    }
  }

  /**
    * Handle MSH segment by returning appropriate message structure
    * @param data MSH segment data as a map
    */
  @throws(classOf[LexicalException])
  def handleMsh(data: java.util.Map[String, AnyRef]): Structure
}

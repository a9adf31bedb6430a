package com.garletia.flatfile.schema.edifacttools

import com.garletia.flatfile.schema.edifact.{EdifactAcknowledgment, EdifactEnvelopeHandler, EdifactHandlerError, EdifactParserConfig, EdifactSchemaDefs}
import com.garletia.flatfile.schema.model.EdiSchema

/**
 * Takes every interchange with one configuration and every message whose type the schema
 * defines; another message type is refused.
 */
class DefaultEdifactEnvelopeHandler(schema: EdiSchema, config: EdifactParserConfig) extends EdifactEnvelopeHandler {
  def handleUnb(map: java.util.Map[String, AnyRef]): Object = config
  def handleUng(map: java.util.Map[String, AnyRef]): Object = null
  def handleUnh(map: java.util.Map[String, AnyRef]): Object = {
    val msgType = String.valueOf(map.get(EdifactSchemaDefs.msgTypeKey))
    schema.structures.getOrElse(msgType,
      EdifactHandlerError(EdifactAcknowledgment.ValueNotSupported, s"message type '$msgType' not in schema"))
  }
}

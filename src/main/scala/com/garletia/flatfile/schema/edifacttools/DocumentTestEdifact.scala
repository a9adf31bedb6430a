/*
 * Round-trips EDIFACT through a schema. parse reads input with the schema-based envelope handler,
 * and prepareOutput attaches each message type's structure, which printDoc needs before writing.
 * printDoc and printAck each write with a fresh EdifactSchemaWriter and number provider; the
 * acknowledgments are CONTRL, which the writer structures itself.
 */
package com.garletia.flatfile.schema.edifacttools

import java.io.{ByteArrayOutputStream, InputStream}
import java.nio.charset.StandardCharsets

import com.garletia.flatfile.schema.{SchemaJavaDefs, SchemaJavaValues}
import com.garletia.flatfile.schema.edifact._
import com.garletia.flatfile.schema.model.EdiSchema

import scala.collection.JavaConverters._
import scala.util.{Failure, Success}

/**
 * Parses EDIFACT with a schema and writes the messages and generated CONTRL acknowledgments back.
 */
class DocumentTestEdifact(schema: EdiSchema, inConfig: EdifactParserConfig, outConfig: EdifactWriterConfig)
  extends SchemaJavaDefs {

  /**
   * Default parser settings and the writer settings of the companion object.
   */
  def this(schema: EdiSchema) = this(schema, EdifactInterchangeParser.defaultConfig, DocumentTestEdifact.writerConfig)

  def parse(is: InputStream): ValueMap =
    // The input is decoded with the output configuration's character set.
    new EdifactInterchangeParser(is, outConfig.charSet, new DefaultEdifactEnvelopeHandler(schema, inConfig)).parse() match {
      case Success(map) => map
      case Failure(e) => throw e
    }

  /** Give each message the structure of its type, which the writer needs. */
  def prepareOutput(map: ValueMap): Unit = applyIfPresent[ValueMap](EdifactSchemaDefs.messagesMap, map, _.values.asScala
    .foreach(_.asInstanceOf[ValueMap].asScala.foreach { case (msgType, list) =>
      // Types missing from the schema get no structure, so writing them fails unless they are
      // CONTRL.
      schema.structures.get(msgType).foreach(struct =>
        foreachMapInList(list.asInstanceOf[MapList], _.put(SchemaJavaValues.structureSchema, struct)))
    }))

  private def write(map: ValueMap, delims: AnyRef): String = {
    val out = new ByteArrayOutputStream
    // Delimiters recorded by the parser replace the configured ones, so output keeps the input's
    // separators.
    val config = if (delims == null) outConfig else outConfig.copy(delimiters = delims.toString)
    // get rethrows the write's failure.
    new EdifactSchemaWriter(out, new DefaultEdifactNumberProvider, config).write(map).get
    out.toString(outConfig.charSet.name)
  }

  def printDoc(map: ValueMap): String = write(map, map.get(SchemaJavaValues.delimiterCharacters))

  /** The acknowledgments, each written with the map's delimiters. */
  def printAck(map: ValueMap): String = map.get(SchemaJavaValues.functionalAcksGenerated) match {
    case acks: java.util.List[_] =>
      // The acknowledgments are concatenated without a separator; without a list the result is
      // empty.
      acks.asScala.map(ack => write(ack.asInstanceOf[ValueMap], map.get(SchemaJavaValues.delimiterCharacters))).mkString
    case _ => ""
  }
}

object DocumentTestEdifact {
  /**
   * Requires values, writes ISO-8859-1 with the delimiters +:*'? and adds no segment suffix; the
   * UNB time uses the system zone.
   */
  val writerConfig = EdifactWriterConfig(enforceRequires = true, StandardCharsets.ISO_8859_1, "+:*'?", null, null)
}

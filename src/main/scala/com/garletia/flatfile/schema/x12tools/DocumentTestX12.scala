package com.garletia.flatfile.schema.x12tools

import java.io.{ByteArrayOutputStream, InputStream}
import java.nio.charset.Charset
import java.util

import scala.collection.JavaConverters._

import com.garletia.flatfile.lexical.x12.X12Constants.CharacterRestriction
import com.garletia.flatfile.schema.{SchemaJavaDefs, SchemaJavaValues}
import com.garletia.flatfile.schema.model.EdiSchema
import com.garletia.flatfile.schema.tools.DocumentTest
import com.garletia.flatfile.schema.x12._

import SchemaJavaValues._

/** Envelope handler that takes every interchange and group, and the structures of the schema. */
class DefaultX12EnvelopeHandler(schema: EdiSchema, config: X12ParserConfig) extends X12EnvelopeHandler {
  def handleIsa(isa: util.Map[String, Any]): Any = config
  def handleGs(gs: util.Map[String, Any]): Any = null
  def handleSt(st: util.Map[String, Any]): Any = {
    val ident = String.valueOf(st.get(X12SchemaDefs.setIdentifierCodeKey))
    schema.structures.getOrElse(ident,
      X12HandlerTransactionError(X12Acknowledgment.NotSupportedTransaction, s"Transaction set $ident not in schema"))
  }
}

/** Control numbers counting from 1: groups restart in each interchange, sets (four digits) in each group. */
class DefaultX12NumberProvider extends X12NumberProvider {
  private var interchange = 0
  private var group = 0
  private var set = 0
  def interchangeIdentifier(senderQual: String, senderId: String, receiverQual: String, receiverId: String): String =
    senderQual + senderId + receiverQual + receiverId
  def nextInterchange(ident: String): Int = {
    group = 0
    interchange += 1
    interchange
  }
  def nextGroup(ident: String, senderCode: String, receiverCode: String): Int = {
    set = 0
    group += 1
    group
  }
  def nextSet(ident: String, senderCode: String, receiverCode: String): String = {
    set += 1
    f"$set%04d"
  }
}

/**
 * Round trip of X12 documents for the test program: parses with the schema (acknowledging every set
 * when allSets, with a 997 or a 999 as the acknowledgment schema holds), and writes the result,
 * the acknowledgments and the TA1s back as text.
 */
class DocumentTestX12(schema: EdiSchema, allSets: Boolean, ackSchema: EdiSchema) extends DocumentTest(schema)
  with SchemaJavaDefs {
  private val charset = Charset.forName("ISO8859-1")
  private val form = schema.ediVersion.ediForm
  private val use999 = !ackSchema.structures.contains("997") && ackSchema.structures.contains("999")
  private val merged = schema.merge(ackSchema)
  private val config = X12ParserConfig(true, true, true, true, true, false, true, false, false, true, allSets,
    use999, -1, CharacterRestriction.EXTENDED)

  private def writerConfig(delims: String) =
    X12WriterConfig(true, false, CharacterRestriction.EXTENDED, -1, charset, delims,
      if (delims.charAt(3) == '\n') "" else "\n")

  def parse(is: InputStream): ValueMap =
    new X12InterchangeParser(is, false, charset, form, new DefaultX12EnvelopeHandler(merged, config),
      Some(ackSchema)).parse().get

  def printInterchangeAcks(delims: String, acks: util.List[ValueMap]): String =
    if (acks == null) ""
    else X12SchemaWriter.segmentsText(X12Acknowledgment.segTA1, acks.asScala, delims, writerConfig(delims))

  /** Attaches its structure to every set map, as the writer needs it. */
  def prepareOutput(map: ValueMap): Unit = applyIfPresent[ValueMap](X12SchemaDefs.transactionsMap, map, versions =>
    for (version <- versions.values.asScala; (ident, sets) <- version.asInstanceOf[ValueMap].asScala;
         set <- sets.asInstanceOf[MapList].asScala; struct <- merged.structures.get(ident))
      set.put(structureSchema, struct))

  private def write(map: ValueMap): String = {
    val os = new ByteArrayOutputStream
    val delims = getRequiredString(delimiterCharacters, map)
    new X12SchemaWriter(os, new DefaultX12NumberProvider, writerConfig(delims), form, false).write(map).get
    new String(os.toByteArray, charset)
  }

  def printDoc(map: ValueMap): String = write(map)

  /** The generated functional acknowledgments written as X12, with the delimiters of the map. */
  def printAck(map: ValueMap, ack: X12AckSchema): String = {
    val acks = getAs[MapList](functionalAcksGenerated, map)
    if (acks == null || acks.isEmpty) ""
    else {
      acks.asScala.foreach(_.put(structureSchema, ack.structure))
      val sets = new util.HashMap[String, Object]
      sets.put(ack.structure.ident, acks)
      val versions = new util.HashMap[String, Object]
      versions.put(form.versionKey(ack.structure.version.version), sets)
      val root = new util.HashMap[String, Object]
      root.put(delimiterCharacters, map.get(delimiterCharacters))
      root.put(X12SchemaDefs.transactionsMap, versions)
      write(root)
    }
  }

  def printAck(map: ValueMap): String = printAck(map, new X12AckSchema(
    X12AckSchema.acknowledgmentDef(Some(ackSchema), use999, schema.ediVersion)))
}

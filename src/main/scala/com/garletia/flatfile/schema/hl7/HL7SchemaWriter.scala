package com.garletia.flatfile.schema.hl7

import java.io.OutputStream
import java.util

import scala.collection.JavaConverters._
import scala.util.Try

import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.schema.{DelimiterSchemaWriter, SchemaJavaValues}
import com.garletia.flatfile.schema.model._

/**
 * Writer for one HL7 message of the given structure, from a map shaped like the parser's result
 * (structure id, and the message under the data key and the structure ident). MSH-2 is written
 * from the configured delimiters and MSH-10 is the number provider's next message control id.
 * Extension segments (parsed as unknown segments) go back at their position in the message.
 */
class HL7SchemaWriter(out: OutputStream, structure: Structure, numprov: HL7NumberProvider, config: HL7WriterConfig)
  extends DelimiterSchemaWriter(new HL7Writer(out, config.charSet, config.delimiters, config.substitutionChar),
    config.enforceRequires, false) {

  override def ediForm: EdiForm = HL7

  def isEnvelopeSegment(segment: Segment): Boolean = false

  val writer: HL7Writer = baseWriter().asInstanceOf[HL7Writer]

  /** Extension segments not yet written, in the order of their positions. */
  private var extensions: List[ValueMap] = Nil

  private def writeExtensions(upTo: Int): Unit = extensions match {
    case h :: t if upTo < 0 || getRequiredInt(HL7SchemaDefs.extensionPosition, h) <= upTo =>
      extensions = t
      val tag = getRequiredString(HL7SchemaDefs.extensionIdent, h)
      val keys = h.keySet.asScala.toList.filter(_.startsWith(tag + "-"))
      writer.writeSegmentTag(tag)
      writer.writeDataSeparator()
      HL7WriteHandler(writer).writeSegment(tag + "-", keys, h)
      writer.writeSegmentTerminator()
      writeExtensions(upTo)
    case _ =>
  }

  def writeTopSection(index: Int, map: ValueMap, seq: StructureSequence): Unit = writeSection(map, seq.items)

  override def writeSegment(map: JMap[String, _], segment: Segment): Unit = {
    writeExtensions(writer.getSegmentCount + 1)
    if (segment.tag == HL7SchemaDefs.mshKey) {
      val msh = new util.HashMap[String, Object](map.asInstanceOf[JMap[String, Object]])
      val sender = HL7Identity.buildIdentityInformation(config.mshSendingApplication, config.mshSendingFacility, msh)
      val receiver = HL7Identity.buildIdentityInformation(config.mshReceivingApplication, config.mshReceivingFacility, msh)
      msh.put(HL7SchemaDefs.mshControlKey, numprov.nextMessage(sender, receiver))
      // MSH-1 and MSH-2 are the delimiters themselves
      startSegment(segment)
      writer.writeRaw(config.delimiters)
      writeCompList(msh, ItemType.DATA_ELEMENT, false, segment.components.drop(2))
      finishSegment(segment.tag)
    } else super.writeSegment(map, segment)
  }

  /** Writes the message; a failure gives a Failure. */
  def write(map: ValueMap): Try[Unit] = Try {
    try {
      val data = getRequiredValueMap(SchemaJavaValues.dataKey, map)
      val message = getRequiredValueMap(structure.ident, data)
      extensions = message.get(HL7SchemaDefs.extensionSegsKey) match {
        case list: util.List[_] => list.asScala.toList.map(_.asInstanceOf[ValueMap])
          .sortBy(getRequiredInt(HL7SchemaDefs.extensionPosition, _))
        case _ => Nil
      }
      writer.init(map)
      structure.sections.foreach { case (_, seq) => writeSection(message, seq.items) }
      writeExtensions(-1)
      writer.term(map)
    } finally {
      try {
        writer.close()
      } catch {
        case _: Throwable =>
      }
    }
  }
}

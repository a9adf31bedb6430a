package com.garletia.flatfile.schema.hl7

import java.io.OutputStream
import java.util

import scala.collection.JavaConverters._
import scala.util.Try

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

  /** Writes a value of a component: an element value, or a map of composite values. */
  private def writeValue(comp: SegmentComponent, value: Object, level: Int): Unit = comp match {
    case elem: BaseElementComponent => elem.element.typeFormat.write(value, writer)
    case comp: BaseCompositeComponent =>
      val sep = if (level == 0) () => writer.writeComponentSeparator() else () => writer.writeSubcomponentSeparator()
      writeValues(comp.composite.components, value.asInstanceOf[ValueMap], 1, sep, level + 1)
  }

  /**
   * Writes the values present for the components, with a separator before each component after
   * the first position; trailing empty components are left out.
   */
  private def writeValues(comps: List[SegmentComponent], map: JMap[String, _], first: Int, sep: () => Unit,
    level: Int): Unit = {
    var next = first
    comps.zipWithIndex.foreach { case (comp, index) =>
      val value = map.get(comp.key)
      if (value != null) {
        while (next <= index) {
          sep()
          next += 1
        }
        next = index + 1
        value match {
          case list: util.List[_] if level == 0 =>
            list.asScala.zipWithIndex.foreach { case (v, i) =>
              if (i > 0) writer.writeRepetitionSeparator()
              writeValue(comp, v.asInstanceOf[Object], level)
            }
          case v: Object => writeValue(comp, v, level)
        }
      } else if (enforceRequires && comp.usage == MandatoryUsage) {
        handleMissingValue(comp.key)
      }
    }
  }

  override def writeSegment(map: JMap[String, _], segment: Segment): Unit = {
    writeExtensions(writer.getSegmentCount + 1)
    writer.writeSegmentTag(segment.tag)
    if (segment.tag == HL7SchemaDefs.mshKey) {
      val msh = new util.HashMap[String, Object](map.asInstanceOf[JMap[String, Object]])
      val sender = HL7Identity.buildIdentityInformation(config.mshSendingApplication, config.mshSendingFacility, msh)
      val receiver = HL7Identity.buildIdentityInformation(config.mshReceivingApplication, config.mshReceivingFacility, msh)
      msh.put(HL7SchemaDefs.mshControlKey, numprov.nextMessage(sender, receiver))
      writer.writeRaw(config.delimiters.substring(0, 1))
      writer.writeRaw(config.delimiters.substring(1))
      writeValues(segment.components.drop(2), msh, 0, () => writer.writeDataSeparator(), 0)
    } else {
      writeValues(segment.components, map, 0, () => writer.writeDataSeparator(), 0)
    }
    writer.writeSegmentTerminator()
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
      structure.areas.toList.sortBy(_._1).foreach { case (_, seq) => writeSection(message, seq.items) }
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

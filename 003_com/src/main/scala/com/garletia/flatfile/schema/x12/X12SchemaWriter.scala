package com.garletia.flatfile.schema.x12

import java.io.{ByteArrayOutputStream, OutputStream}
import java.util
import java.util.GregorianCalendar

import scala.collection.JavaConverters._
import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.util.Try

import com.garletia.flatfile.lexical.{ErrorHandler, TypeFormat}
import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile.lexical.x12.X12Constants.{ErrorLevel, ErrorType}
import com.garletia.flatfile.lexical.x12.X12Writer
import com.garletia.flatfile.schema.{SchemaJavaDefs, SchemaJavaValues}
import com.garletia.flatfile.schema.model._

import X12SchemaDefs._
import SchemaJavaValues._

/**
 * Writes a root map (the shape the parser returns) as X12: the sets under the transactions map, each
 * with its structure under structureSchema, grouped into interchanges and groups by their ISA and GS
 * maps (the root's maps give the defaults), with control numbers from the number provider, and the
 * TA1s to send. Data errors end in a Failure with an X12WriteException listing them.
 */
class X12SchemaWriter(out: OutputStream, numprov: X12NumberProvider, config: X12WriterConfig, form: EdiForm,
  snip: Boolean) extends SchemaJavaDefs {

  private val errors = ListBuffer[X12Error]()
  private var segTag = ""
  private var interchangeId = 0
  private var groupId = 0
  private var setId: String = _
  private val writer = {
    val delims = config.delims
    val rep = delims.charAt(2)
    val w = new X12Writer(out, config.charSet, delims.charAt(0), delims.charAt(1), if (rep == 'U') -1 else rep,
      delims.charAt(3), config.suffix, config.subChar, config.stringChars)
    w.setHandler(new ErrorHandler {
      def error(typ: TypeFormat, error: ErrorCondition, explain: String): Unit =
        addError(ErrorType.ELEMENT_SYNTAX, X12Acknowledgment.elementError(error, if (typ == null) "" else typ.typeCode).code,
          explain + " in " + segTag)
    })
    w
  }

  private def addError(typ: ErrorType, code: String, text: String): Unit =
    errors += X12Error(writer.getSegmentCount + 1, segTag, true, typ, code, text,
      if (setId != null) ErrorLevel.TRANSACTION_LEVEL else if (groupId != 0) ErrorLevel.GROUP_LEVEL
      else ErrorLevel.INTERCHANGE_LEVEL, interchangeId, groupId, setId)

  /** The map under the key with the defaults of the root's map under the same key added. */
  private def merged(key: String, map: ValueMap, root: ValueMap): ValueMap = {
    val result = new util.HashMap[String, Object]
    Option(getAsMap(key, root)).foreach(result.putAll)
    Option(getAsMap(key, map)).foreach(result.putAll)
    result
  }

  private def string(key: String, map: ValueMap): String = String.valueOf(map.get(key))

  def write(map: ValueMap): Try[_] = Try {
    // interchanges in order of first use, each with its TA1s and its groups (with their sets)
    val interchanges = ArrayBuffer[(ValueMap, ListBuffer[ValueMap], ArrayBuffer[(ValueMap, ListBuffer[ValueMap])])]()
    def interchange(isa: ValueMap) = interchanges.find(_._1 eq isa).getOrElse {
      val entry = (isa, ListBuffer[ValueMap](), ArrayBuffer[(ValueMap, ListBuffer[ValueMap])]())
      interchanges += entry
      entry
    }
    val rootIsa = Option(getAsMap(interchangeKey, map)).getOrElse(new util.HashMap[String, Object])
    val rootGs = Option(getAsMap(groupKey, map)).getOrElse(new util.HashMap[String, Object])
    applyIfPresent[MapList](interchangeAcksToSend, map, acks => foreachMapInList(acks, ta1 =>
      interchange(Option(getAsMap(interchangeKey, ta1)).getOrElse(rootIsa))._2 += ta1))
    val versions = Option(getAsMap(transactionsMap, map)).map(_.values.asScala).getOrElse(Nil)
    for (version <- versions; sets <- version.asInstanceOf[ValueMap].values.asScala;
         set <- sets.asInstanceOf[MapList].asScala) {
      val groups = interchange(Option(getAsMap(interchangeKey, set)).getOrElse(rootIsa))._3
      val gs = Option(getAsMap(groupKey, set)).getOrElse(rootGs)
      groups.find(_._1 eq gs).getOrElse {
        val entry = (gs, ListBuffer[ValueMap]())
        groups += entry
        entry
      }._2 += set
    }
    for ((isa, ta1s, groups) <- interchanges) writeInterchange(isa, ta1s.toList, groups, map)
    writer.flush()
    if (errors.nonEmpty)
      throw new X12WriteException(errors.map(_.errorText).mkString("Errors in data:\n", "\n", ""), errors.toArray)
  }

  private def writeInterchange(isa: ValueMap, ta1s: List[ValueMap],
    groups: Seq[(ValueMap, ListBuffer[ValueMap])], root: ValueMap): Unit = {
    val props = new util.HashMap[String, Object](Option(getAsMap(interchangeKey, root)).getOrElse(isa))
    props.putAll(isa)
    val ident = numprov.interchangIdentifier(string(interSenderQualKey, props), string(interSenderInfoKey, props),
      string(interReceiverQualKey, props), string(interReceiverInfoKey, props))
    interchangeId = numprov.nextInterchange(ident)
    props.put(interControlNumberHeaderKey, Integer.valueOf(interchangeId))
    segTag = "ISA"
    writer.init(props)
    ta1s.foreach(writeSegment(X12Acknowledgment.segTA1, _))
    for ((gs, sets) <- groups) {
      val gprops = new util.HashMap[String, Object](Option(getAsMap(groupKey, root)).getOrElse(gs))
      gprops.putAll(gs)
      val structs = sets.map(s => getAs[Structure](structureSchema, s))
      if (!gprops.containsKey(groupFunctionalIdentifierKey))
        structs.find(s => s != null && s.group.isDefined).foreach(s => gprops.put(groupFunctionalIdentifierKey, s.group.get))
      val now = new GregorianCalendar
      if (!gprops.containsKey(groupDateKey)) gprops.put(groupDateKey, now)
      if (!gprops.containsKey(groupTimeKey)) gprops.put(groupTimeKey,
        Integer.valueOf((now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)) * 60000))
      val sender = string(groupApplicationSenderKey, gprops)
      val receiver = string(groupApplicationReceiverKey, gprops)
      groupId = numprov.nextGroup(ident, sender, receiver)
      gprops.put(groupControlNumberHeaderKey, Integer.valueOf(groupId))
      writeSegment(GSSegment, gprops)
      for (set <- sets) writeSet(set, root, numprov.nextSet(ident, sender, receiver))
      val ge = new util.HashMap[String, Object]
      ge.put(groupNumberOfSetsKey, Integer.valueOf(sets.size))
      ge.put(groupControlNumberTrailerKey, Integer.valueOf(groupId))
      writeSegment(GESegment, ge)
      writer.countGroup()
      groupId = 0
    }
    segTag = "IEA"
    writer.term(props)
  }

  private def writeSet(set: ValueMap, root: ValueMap, number: String): Unit = {
    val struct = getAs[Structure](structureSchema, set)
    setId = number
    val st = merged(setKey, set, root)
    if (struct == null) addError(ErrorType.TRANSACTION_SYNTAX, "1", s"No structure for transaction set $number")
    else {
      st.put(setIdentifierCodeKey, struct.ident)
      st.put(setControlNumberHeaderKey, number)
      val start = writer.getSegmentCount
      writeSegment(STSegment, st)
      for ((area, seq) <- struct.areas.toList.sortBy(_._1)) {
        val key = area match {
          case Structure.headingArea => structureHeading
          case Structure.detailArea => structureDetail
          case Structure.summaryArea => structureSummary
          case other => other
        }
        val data = getAsMap(key, set)
        writeSection(if (data == null) new util.HashMap[String, Object] else data, seq.items)
      }
      val se = new util.HashMap[String, Object]
      se.put(setNumberOfSegmentsKey, Integer.valueOf(writer.getSegmentCount - start + 1))
      se.put(setControlNumberTrailerKey, number)
      writeSegment(SESegment, se)
    }
    setId = null
  }

  /** The maps stored under a key: none, one, or a list. */
  private def maps(value: Object): List[ValueMap] = value match {
    case null => Nil
    case l: util.List[_] => l.asScala.toList.map(_.asInstanceOf[ValueMap])
    case m: util.Map[_, _] => List(m.asInstanceOf[ValueMap])
    case other => throw new IllegalArgumentException(s"Expected a map or list of maps: $other")
  }

  private def writeSection(map: ValueMap, items: List[StructureComponent]): Unit = items.foreach { comp =>
    val (values, tag) = comp match {
      case r: ReferenceComponent => (if (form.isEnvelopeSegment(r.segment.tag)) null else maps(map.get(r.key)), r.segment.tag)
      case w: LoopWrapperComponent => (maps(map.get(w.wrapped.key)), w.open.tag)
      case g: GroupBase => (maps(map.get(g.key)), g.leadSegmentRef.segment.tag)
    }
    if (values != null) {
      if (values.isEmpty && comp.usage == MandatoryUsage && config.enforceRequires) {
        segTag = tag
        addError(ErrorType.SEGMENT_SYNTAX, "3", s"Missing required segment $tag (${comp.key})")
      }
      if (comp.count > 0 && values.size > comp.count) {
        segTag = tag
        addError(ErrorType.SEGMENT_SYNTAX, "5", s"Too many occurrences of ${comp.key}: ${values.size}")
      }
      comp match {
        case r: ReferenceComponent => values.foreach(writeSegment(r.segment, _))
        case w: LoopWrapperComponent => if (values.nonEmpty) {
          writeWrapper(w.open, w.groupId)
          values.foreach(writeSection(_, w.wrapped.seq.items))
          writeWrapper(w.close, w.groupId)
        }
        case g: GroupBase => values.foreach(writeSection(_, g.seq.items))
      }
    }
  }

  private def writeWrapper(seg: Segment, id: String): Unit = {
    writer.writeSegmentTag(seg.tag)
    writer.writeDataSeparator()
    writer.writeToken(id)
    writer.writeSegmentTerminator()
  }

  /** Writes a segment from its value map, leaving out trailing empty elements and components. */
  def writeSegment(segment: Segment, map: ValueMap): Unit = {
    segTag = segment.tag
    val comps = segment.components
    def present(comp: SegmentComponent): Boolean = comp match {
      case c: BaseCompositeComponent if comp.count == 1 => c.composite.components.exists(present)
      case _ => map.get(comp.key) match {
        case null => false
        case l: util.List[_] => !l.isEmpty
        case _ => true
      }
    }
    def missing(comp: SegmentComponent): Unit = if (comp.usage == MandatoryUsage && config.enforceRequires)
      addError(ErrorType.ELEMENT_SYNTAX, "1", s"Missing required value ${comp.key} in ${segment.tag}")
    def writeValue(comp: SegmentComponent, value: Object): Unit = comp match {
      case e: BaseElementComponent => if (value != null) e.element.typeFormat.write(value, writer)
      case c: BaseCompositeComponent =>
        val cmap = value.asInstanceOf[ValueMap]
        val subs = c.composite.components
        val last = subs.lastIndexWhere(s => cmap.get(s.key) != null)
        if (last < 0) missing(comp)
        for ((s, i) <- subs.zipWithIndex if i <= last) {
          if (i > 0) writer.writeComponentSeparator()
          if (cmap.get(s.key) == null) missing(s) else writeValue(s, cmap.get(s.key))
        }
    }
    val last = comps.lastIndexWhere(present)
    writer.writeSegmentTag(segment.tag)
    for ((comp, i) <- comps.zipWithIndex) {
      if (i <= last) writer.writeDataSeparator()
      if (i > last || !present(comp)) missing(comp)
      else if (comp.count == 1) writeValue(comp, if (comp.isInstanceOf[BaseCompositeComponent]) map else map.get(comp.key))
      else {
        val values = map.get(comp.key) match {
          case l: util.List[_] => l.asScala.toList.asInstanceOf[List[Object]]
          case v => List(v)
        }
        if (comp.count > 0 && values.size > comp.count)
          addError(ErrorType.ELEMENT_SYNTAX, "12", s"Too many repetitions of ${comp.key} in ${segment.tag}")
        for ((v, r) <- values.zipWithIndex) {
          if (r > 0) writer.writeRepetitionSeparator()
          writeValue(comp, v)
        }
      }
    }
    writer.writeSegmentTerminator()
  }

  def close(): Unit = writer.close()
}

object X12SchemaWriter {
  /** The text of segments written with the given delimiters (data, component, repetition, terminator). */
  def segmentsText(segment: Segment, maps: Seq[util.Map[String, Object]], delims: String, config: X12WriterConfig): String = {
    val os = new ByteArrayOutputStream
    val writer = new X12SchemaWriter(os, null, config.copy(delims = delims, suffix = ""), X12Form, false)
    maps.foreach(writer.writeSegment(segment, _))
    writer.close()
    new String(os.toByteArray, config.charSet)
  }
}

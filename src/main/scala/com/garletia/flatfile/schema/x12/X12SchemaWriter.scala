/*
 * Writes a root value map as X12 in two passes: first it sorts the acknowledgments and transaction
 * sets into interchanges and groups, keyed by the identity of their ISA and GS maps, then it
 * writes each interchange with its ISA, TA1s, GS/GE groups, ST/SE sets and IEA trailer. The
 * interchange, group and set numbers kept in fields give the context for each recorded error, so
 * they are set before writing at each level and cleared afterwards. Errors are collected during
 * the whole run and thrown together at the end, which the surrounding Try turns into a Failure.
 */
package com.garletia.flatfile.schema.x12

import java.io.{ByteArrayOutputStream, OutputStream}
import java.util
import java.util.GregorianCalendar

import scala.collection.JavaConverters._
import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.util.Try

import com.garletia.flatfile.lexical.{ErrorHandler, TypeFormat, WriteException}
import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile.lexical.x12.X12Constants.{ErrorLevel, ErrorType}
import com.garletia.flatfile.lexical.x12.X12Writer
import com.garletia.flatfile.schema.{DelimiterSchemaWriter, SchemaJavaValues, model}
import com.garletia.flatfile.schema.model._

import X12Acknowledgment._
import X12SchemaDefs._
import SchemaJavaValues._

/**
 * Writes a root map (the shape the parser returns) as X12: the sets under the transactions map, each
 * with its structure under structureSchema, grouped into interchanges and groups by their ISA and GS
 * maps (the root's maps give the defaults), with control numbers from the number provider, and the
 * TA1s to send. Data errors end in a Failure with an X12WriteException listing them (a segment or
 * value repeated too often ends the writing).
 */
class X12SchemaWriter(out: OutputStream, numprov: X12NumberProvider, config: X12WriterConfig, form: EdiForm,
  snip: Boolean) extends DelimiterSchemaWriter(X12SchemaWriter.buildWriter(out, config), config.enforceRequires, false) {

  /**
   * buildWriter in the companion returns an X12Writer, so this cast holds for the writer handed to
   * the superclass.
   */
  val writer: X12Writer = baseWriter().asInstanceOf[X12Writer]
  private val errors = ListBuffer[X12Error]()
  /**
   * Error context: groupId 0 means outside any group and a null setId means outside any set;
   * addError picks the error level from these.
   */
  private var interchangeId = 0
  private var groupId = 0
  private var setId: String = _
  // Element syntax errors found by the low-level writer become X12 element errors named after the
  // current segment; a null type gives an empty type code.
  writer.setHandler(new ErrorHandler {
    def error(typ: TypeFormat, error: ErrorCondition, explain: String): Unit =
      addError(ErrorType.ELEMENT_SYNTAX, X12Acknowledgment.elementError(error, if (typ == null) "" else typ.typeCode).code,
        explain + " in " + segmentTag)
  })

  override def ediForm: EdiForm = form
  def isEnvelopeSegment(segment: Segment): Boolean = form.isEnvelopeSegment(segment.tag)

  /** A section without the envelope segments a structure may hold (those are written here). */
  def writeTopSection(index: Int, map: ValueMap, seq: StructureSequence): Unit = writeSection(map, withoutEnvelope(seq))

  /** Each component with its lead segment's tag as the segment tag, so that errors name it. */
  override def writeSection(map: ValueMap, items: List[StructureComponent]): Unit = items.foreach { comp =>
    // The tag is set before each component is written, so every error raised inside it names the
    // segment being written.
    segmentTag = StructureComponent.compTag(comp)
    super.writeSection(map, List(comp))
  }

  override def handleMissingValue(text: String): Unit = if (enforceRequires)
    if (inSegment) addError(ErrorType.ELEMENT_SYNTAX, MissingRequiredElement.code, s"$text in $segmentTag")
    else addError(ErrorType.SEGMENT_SYNTAX, MissingMandatorySegment.code, text)

  /**
   * Only a call without a cause is recorded, as too many repetitions inside a segment or as a
   * segment over its maximum otherwise; in both cases the superclass call throws, as the Nothing
   * result type requires.
   */
  override def handleException(text: String, t: Throwable, level: model.ErrorLevel): Nothing = {
    if (t == null) addError(if (inSegment) ErrorType.ELEMENT_SYNTAX else ErrorType.SEGMENT_SYNTAX,
      if (inSegment) TooManyRepetitions.code else SegmentOverMaximum.code, text)
    super.handleException(text, t, level)
  }

  private def addError(typ: ErrorType, code: String, text: String): Unit =
    // The failing segment is the one not yet counted, hence count + 1; the level is transaction
    // inside a set, group inside a group, otherwise interchange.
    errors += X12Error(writer.getSegmentCount + 1, segmentTag, true, typ, code, text,
      if (setId != null) ErrorLevel.TRANSACTION_LEVEL else if (groupId != 0) ErrorLevel.GROUP_LEVEL
      else ErrorLevel.INTERCHANGE_LEVEL, interchangeId, groupId, setId)

  /** A copy of the map (an ISA, GS or ST map) with the defaults of the root's map under the key added. */
  private def withDefaults(key: String, map: ValueMap, root: ValueMap): ValueMap = {
    // Root defaults go in first and the map's own entries overwrite them, so a root ISA15 of T
    // with a set's ISA15 of P gives P; either map may be absent.
    val result = new util.HashMap[String, Object]
    Option(getAsMap(key, root)).foreach(result.putAll)
    Option(map).foreach(result.putAll)
    result
  }

  private def string(key: String, map: ValueMap): String = String.valueOf(map.get(key))

  def write(map: ValueMap): Try[_] = Try {
    // interchanges in order of first use, each with its TA1s and its groups (with their sets)
    val interchanges = ArrayBuffer[(ValueMap, ListBuffer[ValueMap], ArrayBuffer[(ValueMap, ListBuffer[ValueMap])])]()
    // Lookup uses eq, not equals, so equal but distinct ISA maps make separate interchanges, while
    // sets without an ISA all share the single rootIsa object.
    def interchange(isa: ValueMap) = interchanges.find(_._1 eq isa).getOrElse {
      val entry = (isa, ListBuffer[ValueMap](), ArrayBuffer[(ValueMap, ListBuffer[ValueMap])]())
      interchanges += entry
      entry
    }
    val rootIsa = Option(getAsMap(interchangeKey, map)).getOrElse(new util.HashMap[String, Object])
    val rootGs = Option(getAsMap(groupKey, map)).getOrElse(new util.HashMap[String, Object])
    // TA1s are placed before the sets, so an interchange that only carries acknowledgments is
    // still written.
    applyIfPresent[MapList](interchangeAcksToSend, map, acks => foreachMapInList(acks, ta1 =>
      interchange(Option(getAsMap(interchangeKey, ta1)).getOrElse(rootIsa))._2 += ta1))
    val versions = Option(getAsMap(transactionsMap, map)).map(_.values.asScala).getOrElse(Nil)
    // Flattens version, then set id, then set list, in the iteration order of those maps.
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
    // A WriteException is swallowed only when errors were recorded, since the throw below reports
    // them all; otherwise it escapes and Try fails with it.
    try for ((isa, ta1s, groups) <- interchanges) writeInterchange(isa, ta1s.toList, groups, map)
    catch { case _: WriteException if errors.nonEmpty => }
    writer.flush()
    if (errors.nonEmpty)
      throw new X12WriteException(errors.map(_.errorText).mkString("Errors in data:\n", "\n", ""), errors.toArray)
  }

  private def writeInterchange(isa: ValueMap, ta1s: List[ValueMap],
    groups: Seq[(ValueMap, ListBuffer[ValueMap])], root: ValueMap): Unit = {
    val props = withDefaults(interchangeKey, isa, root)
    val ident = numprov.interchangeIdentifier(string(interSenderQualKey, props), string(interSenderInfoKey, props),
      string(interReceiverQualKey, props), string(interReceiverInfoKey, props))
    interchangeId = numprov.nextInterchange(ident)
    // The provider's number always replaces any ISA13 given in the data.
    props.put(interControlNumberHeaderKey, Integer.valueOf(interchangeId))
    segmentTag = "ISA"
    writer.init(props)
    ta1s.foreach(writeSegment(_, X12Acknowledgment.segTA1))
    for ((gs, sets) <- groups) {
      val gprops = withDefaults(groupKey, gs, root)
      val structs = sets.map(s => getAs[Structure](structureSchema, s))
      // Without a GS01, the functional identifier comes from the first set whose structure names a
      // group.
      if (!gprops.containsKey(groupFunctionalIdentifierKey))
        structs.find(s => s != null && s.group.isDefined).foreach(s => gprops.put(groupFunctionalIdentifierKey, s.group.get))
      val now = new GregorianCalendar
      if (!gprops.containsKey(groupDateKey)) gprops.put(groupDateKey, now)
      // The default time is milliseconds since midnight to the minute: 14:30 gives (14 * 60 + 30)
      // * 60000 = 52200000.
      if (!gprops.containsKey(groupTimeKey)) gprops.put(groupTimeKey,
        Integer.valueOf((now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)) * 60000))
      val sender = string(groupApplicationSenderKey, gprops)
      val receiver = string(groupApplicationReceiverKey, gprops)
      groupId = numprov.nextGroup(ident, sender, receiver)
      gprops.put(groupControlNumberHeaderKey, Integer.valueOf(groupId))
      writeSegment(gprops, GSSegment)
      for (set <- sets) writeSet(set, root, numprov.nextSet(ident, sender, receiver))
      val ge = new util.HashMap[String, Object]
      // GE01 counts every set of the group, including one that had no structure.
      ge.put(groupNumberOfSetsKey, Integer.valueOf(sets.size))
      ge.put(groupControlNumberTrailerKey, Integer.valueOf(groupId))
      writeSegment(ge, GESegment)
      writer.countGroup()
      // Cleared so that errors raised while writing IEA are at interchange level.
      groupId = 0
    }
    segmentTag = "IEA"
    writer.term(props)
  }

  private def writeSet(set: ValueMap, root: ValueMap, number: String): Unit = {
    val struct = getAs[Structure](structureSchema, set)
    // Set before ST is built so that every error in this set, even a missing structure, is at
    // transaction level.
    setId = number
    val st = withDefaults(setKey, getAsMap(setKey, set), root)
    // A set without a structure gets no ST or SE at all, only the error.
    if (struct == null) addError(ErrorType.TRANSACTION_SYNTAX, NotSupportedTransaction.code, s"No structure for transaction set $number")
    else {
      st.put(setIdentifierCodeKey, struct.ident)
      st.put(setControlNumberHeaderKey, number)
      // SE01 counts ST, the body and SE: with three body segments the count rises by 4 before SE,
      // and 4 + 1 gives 5.
      val start = writer.getSegmentCount
      writeSegment(st, STSegment)
      for (((area, seq), index) <- struct.sections.zipWithIndex) {
        val data = getAsMap(sectionKey(area), set)
        // An absent section is written from an empty map instead of being skipped.
        writeTopSection(index, if (data == null) new util.HashMap[String, Object] else data, seq)
      }
      val se = new util.HashMap[String, Object]
      se.put(setNumberOfSegmentsKey, Integer.valueOf(writer.getSegmentCount - start + 1))
      se.put(setControlNumberTrailerKey, number)
      writeSegment(se, SESegment)
    }
    setId = null
  }
}

object X12SchemaWriter {
  /** The writer for the delimiters of the configuration (data, component, repetition or 'U', terminator). */
  def buildWriter(out: OutputStream, config: X12WriterConfig): X12Writer = {
    // The delimiter string holds data, component, repetition and terminator characters in that
    // order; U means no repetition separator, passed on as -1.
    val delims = config.delims
    val rep = delims.charAt(2)
    new X12Writer(out, config.charSet, delims.charAt(0), delims.charAt(1), if (rep == 'U') -1 else rep,
      delims.charAt(3), config.suffix, config.subChar, config.stringChars)
  }

  /** The text of segments written with the given delimiters (data, component, repetition, terminator). */
  def segmentsText(segment: Segment, maps: Seq[util.Map[String, Object]], delims: String, config: X12WriterConfig): String = {
    val os = new ByteArrayOutputStream
    // Only writeSegment is called here, so no number provider is needed; the empty suffix leaves
    // nothing after each terminator.
    val writer = new X12SchemaWriter(os, null, config.copy(delims = delims, suffix = ""), X12Form, false)
    maps.foreach(writer.writeSegment(_, segment))
    writer.close()
    // The writer is closed before the bytes are taken, and they are decoded with the same
    // character set the writer encoded them in.
    new String(os.toByteArray, config.charSet)
  }
}

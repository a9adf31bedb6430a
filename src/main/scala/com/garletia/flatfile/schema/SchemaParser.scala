package com.garletia.flatfile.schema

import com.garletia.flatfile.lexical.{DelimiterLexer, LexerBase}
import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.schema.log.Logging
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.model.structseq.StructureSubsequence
import com.garletia.ltmdata.StorageContext

import scala.collection.mutable

/**
 * Base of the schema-driven parsers. The structure engine (parseStructure) walks the sections of a
 * structure through the subsequences of their sequences: a segment is looked up in the current
 * subsequence and the ones after it, groups and loop wrappers are entered by their lead segment and
 * end at a segment they do not hold, variant segments are told apart by their code values. What
 * does not fit is reported through segmentError; the subclass decides what each error means.
 */
abstract class SchemaParser(val baseLexer: LexerBase, val storageContext: StorageContext)
  extends SchemaJavaDefs with Logging {

  /** Index of the segment being parsed, counted by startSegment. */
  var segmentIndex: Int = 0
  /** Tag of the segment being parsed. */
  var segmentTag: String = ""

  def ediForm: EdiForm
  def isEnvelopeSegment(ident: String): Boolean

  /** Parse the value of an element at the current item and advance past it. */
  protected def parseElement(comp: BaseElementComponent): Object
  /** Parse components: the first at an item of type first, the others at items of type rest. */
  protected def parseCompList(comps: List[SegmentComponent], first: ItemType, rest: ItemType, map: ValueMap): Unit
  /** Parse the segment the lexer is on, starting at its tag, into a new map. */
  protected def parseSegment(segment: Segment, position: SegmentPosition): ValueMap
  /** Report a composite repeated more often than its count allows. */
  protected def repetitionError(comp: BaseCompositeComponent): Unit
  /** Report a data element repeated more often than its count allows (only logged unless overridden). */
  protected def elementRepetitionError(comp: BaseElementComponent): Unit =
    logger.warn(s"too many repetitions of ${comp.key} in segment $segmentTag")
  /**
   * Report a segment that does not fit the structure. With ErrorStates.WontParse the segment is
   * dropped (by the subclass, or else by the engine); with WillParse it is parsed (a missing
   * segment has nothing to parse). num is the segment number.
   */
  protected def segmentError(tag: String, ident: String, error: ComponentErrors.ComponentError,
    state: ErrorStates.ErrorState, num: Int): Unit
  /** Segment that may stand between two sections of a structure (parsed and dropped there). */
  protected def convertSectionControl: Option[Segment]
  /** Segment read to find which loop wrapper a loop start belongs to (the wrapper's own open segment if None). */
  protected def convertLoop: Option[Segment]
  /** A variant segment was parsed with the definition of the first variant tried; seg is the one chosen, map its values. */
  protected def variantParsed(seg: Segment, map: ValueMap): Unit = {}
  /** Skip the rest of the structure after a fatal problem. */
  protected def discardStructure(): Unit

  def segmentNumber: Int = segmentIndex + 1

  /** Count a new segment. The engine calls it once for each segment it looks at. */
  protected def startSegment(): Unit = {
    segmentIndex += 1
    segmentTag = baseLexer.segmentTag
  }

  private var startedAt = -1

  private def enterSegment(): Unit = if (startedAt != baseLexer.getSegmentNumber) {
    startedAt = baseLexer.getSegmentNumber
    startSegment()
  }

  /**
   * Parse a component at the current item into the map: a repeated component (count other than 1)
   * becomes a list of its repetitions, a single composite goes into the map itself when the form
   * inlines composites and into a map of its own under its key otherwise.
   */
  protected def parseComponent(comp: SegmentComponent, first: ItemType, rest: ItemType, map: ValueMap): Unit = {
    comp match {
      case cc: BaseCompositeComponent if comp.count == 1 && ediForm.inlineComposites =>
        parseCompList(cc.composite.components, first, rest, map)
      case _ if comp.count == 1 =>
        val value = componentValue(comp, first, rest)
        if (value != null) map.put(comp.key, value)
      case _ =>
        val list = new java.util.ArrayList[Object]
        def add(typ: ItemType) = {
          val value = componentValue(comp, typ, rest)
          if (value != null) list.add(value)
        }
        add(first)
        while (baseLexer.currentType == ItemType.REPETITION) {
          if (comp.count > 0 && list.size >= comp.count) {
            comp match {
              case cc: BaseCompositeComponent => repetitionError(cc)
              case elem: BaseElementComponent => elementRepetitionError(elem)
            }
            do baseLexer.advance()
            while (baseLexer.currentType == ItemType.COMPONENT || baseLexer.currentType == ItemType.SUB_COMPONENT ||
              baseLexer.currentType == ItemType.REPETITION)
          } else add(ItemType.REPETITION)
        }
        if (!list.isEmpty) map.put(comp.key, list)
    }
  }

  /** One value of a component at the current item: an element's value, or a composite's map (null when empty). */
  protected def componentValue(comp: SegmentComponent, first: ItemType, rest: ItemType): Object = comp match {
    case elem: BaseElementComponent => parseElement(elem)
    case cc: BaseCompositeComponent =>
      val cmap = storageContext.newMap(cc.composite.keys)
      parseCompList(cc.composite.components, first, rest, cmap)
      if (cmap.isEmpty) null else cmap
  }

  private var structTags: Set[String] = Set()
  /** Loop ids of the loop wrappers being parsed, innermost first. */
  protected var loopIds: List[String] = Nil

  /**
   * Parse a structure from the segment the lexer is on. Sections go into maps of their own under
   * their section keys when the form's layout is sectioned, else straight into map. Parsing stops at
   * the end of input or at an envelope segment the structure does not hold. With first false, the
   * first item of the first section has been read already (the caller's start segment).
   */
  def parseStructure(struct: Structure, first: Boolean, map: ValueMap): Unit = {
    loopOpen = struct.loopWrappers.headOption.map(wrap => convertLoop.getOrElse(wrap.open))
    structTags = struct.startTags
    def parser(rem: List[(String, StructureSequence)], skip: Boolean): Unit = rem match {
      case (area, seq) :: t =>
        val target = if (ediForm.layout.sectioned) getOrSet(sectionKey(area), () => new java.util.HashMap[String, Object], map)
          else map
        val later = t.flatMap(_._2.compTags).toSet
        parseSequence(seq, target, tag => isEnvelopeSegment(tag) || later.contains(tag), skip, null)
        convertSectionControl.foreach { ctl =>
          if (t.nonEmpty && baseLexer.currentType == ItemType.SEGMENT && baseLexer.token == ctl.tag) {
            enterSegment()
            parseSegment(ctl, StartPosition)
          }
        }
        parser(t, false)
      case Nil =>
    }
    parser(struct.sections, !first)
  }

  private def isOpen(comp: StructureComponent, counts: mutable.Map[StructureComponent, Int]): Boolean =
    comp.count <= 0 || counts.getOrElse(comp, 0) < comp.count

  private def leadSegment(comp: StructureComponent): Segment = comp match {
    case ref: ReferenceComponent => ref.segment
    case grp: GroupBase => grp.leadSegmentRef.segment
    case wrap: LoopWrapperComponent => wrap.open
  }

  /** Value of the data element at an index of a parsed segment (the first value of a composite). */
  private def valueAt(comps: List[SegmentComponent], map: ValueMap, index: Int): String = {
    def firstValue(comp: SegmentComponent, m: ValueMap): Object = comp match {
      case cc: BaseCompositeComponent if cc.composite.components.nonEmpty =>
        if (cc.count == 1 && ediForm.inlineComposites) firstValue(cc.composite.components.head, m)
        else m.get(cc.key) match {
          case inner: java.util.Map[_, _] => firstValue(cc.composite.components.head, inner.asInstanceOf[ValueMap])
          case _ => null
        }
      case _ => m.get(comp.key) match {
        case list: java.util.List[_] => if (list.isEmpty) null else list.get(0).asInstanceOf[Object]
        case v => v
      }
    }
    if (index < comps.size) firstValue(comps(index), map) match {
      case null => null
      case v => v.toString
    } else null
  }

  /** Copy the values parsed with one segment to the keys of another with the same layout. */
  private def rekey(from: List[SegmentComponent], to: List[SegmentComponent], src: ValueMap, dst: ValueMap): Unit =
    from.zip(to).foreach {
      case (f: BaseCompositeComponent, t: BaseCompositeComponent) if f.count == 1 && ediForm.inlineComposites =>
        rekey(f.composite.components, t.composite.components, src, dst)
      case (f, t) => if (src.containsKey(f.key)) dst.put(t.key, src.get(f.key))
    }

  /**
   * Parse a sequence into map. ends tells the segments that end it (those held by what comes after);
   * lead, when not null, is the already parsed lead segment of the sequence's first item.
   */
  private def parseSequence(seq: StructureSequence, map: ValueMap, ends: String => Boolean, skipFirst: Boolean,
    lead: ValueMap): Unit = {
    val counts = mutable.Map[StructureComponent, Int]()
    val reported = mutable.Set[StructureComponent]()
    var subs = seq.subSequences
    var pending = lead
    if (skipFirst) counts(seq.items.head) = 1

    def reportMissing(passed: List[StructureSubsequence], remain: List[StructureSubsequence]): Unit = {
      val still = remain.flatMap(_.comps.values).toSet
      passed.flatMap(_.comps.values).distinct.sortBy(_.position).foreach { comp =>
        if (comp.usage == MandatoryUsage && !counts.contains(comp) && !still.contains(comp) && !reported.contains(comp)) {
          reported += comp
          segmentError(StructureComponent.compTag(comp), comp.ident, ComponentErrors.MissingRequired,
            ErrorStates.WillParse, segmentNumber)
        }
      }
    }

    // The component for a tag in the first subsequence of rem that holds it open, with variants
    // resolved from the values of the segment (which is then parsed already).
    def lookup(rem: List[StructureSubsequence], tag: String, open: Boolean): Option[(List[StructureSubsequence], StructureComponent)] =
      rem match {
        case h :: t => h.comps.get(tag) match {
          case Some(comp) if !open || isOpen(comp, counts) => Some((rem, comp))
          case _ => lookup(t, tag, open)
        }
        case Nil => None
      }

    // The variants of the tag in rem (the subsequence found and those after it) are all candidates.
    def resolveVariant(rem: List[StructureSubsequence], comp: StructureComponent): StructureComponent =
      rem.map(_.matcher).filter(_.tagVariants.contains(leadSegment(comp).tag)) match {
        case matchers if matchers.nonEmpty && pending == null && !comp.isInstanceOf[LoopWrapperComponent] =>
          val base = leadSegment(comp)
          val parsed = parseSegment(base, comp.position)
          def values = new java.util.Iterator[String] {
            var index = 0
            def hasNext = index < base.components.size
            def next() = { index += 1; valueAt(base.components, parsed, index - 1) }
          }
          val idents = matchers.flatMap(_.findIdent(base.tag, values))
          val choice = seq.items.filter(c => idents.contains(leadSegment(c).ident) && leadSegment(c).tag == base.tag)
          val found = choice.find(isOpen(_, counts)).orElse(choice.headOption).getOrElse(comp)
          val seg = leadSegment(found)
          pending = if (seg eq base) parsed else {
            val m = storageContext.newMap(seg.keys)
            rekey(base.components, seg.components, parsed, m)
            m
          }
          variantParsed(seg, pending)
          found
        case _ => comp
      }

    var done = false
    while (!done && (pending != null || baseLexer.currentType == ItemType.SEGMENT)) {
      if (pending != null) {
        val lead = pending
        pending = null
        counts(seq.items.head) = counts.getOrElse(seq.items.head, 0) + 1
        parseItem(seq.items.head, map, subs.head, lead)
      } else {
        enterSegment()
        val tag = loopCode()
        lookup(subs, tag, true) match {
          case Some((rem, found)) =>
            val comp = resolveVariant(rem, found)
            val from = rem.dropWhile(!_.comps.values.exists(_ eq comp)) match {
              case Nil => rem
              case r => r
            }
            if (from ne subs) reportMissing(subs.takeWhile(_ ne from.head), from)
            subs = from
            counts(comp) = counts.getOrElse(comp, 0) + 1
            val lead = pending
            pending = null
            if (comp.usage == Usage.UnusedUsage) {
              segmentError(tag, comp.ident, ComponentErrors.UnusedSegment, ErrorStates.WontParse, segmentNumber)
              loopStart = null
              dropSegment()
            } else parseItem(comp, map, subs.head, lead)
          case None if ends(tag) || ediForm.isEnvelopeSegment(tag) => done = true
          case None =>
            val error = lookup(subs, tag, false) match {
              case Some((_, _: ReferenceComponent)) => ComponentErrors.TooManyRepetitions
              case Some(_) => ComponentErrors.TooManyLoops
              case None if structTags.contains(tag) => ComponentErrors.OutOfOrderSegment
              case None => ComponentErrors.UnknownSegment
            }
            segmentError(tag, tag, error, ErrorStates.WontParse, segmentNumber)
            loopStart = null
            dropSegment()
        }
      }
    }
    reportMissing(subs, Nil)
  }

  // A loop start segment read ahead, and the code (tag and loop id) that names its wrapper.
  private var loopStart: ValueMap = null
  private var loopStartCode = ""

  private var loopOpen: Option[Segment] = None

  /** The tag of the segment, or for a loop start segment (read here) its tag and loop id. */
  private def loopCode(): String = {
    loopOpen.foreach { open =>
      if (loopStart == null && baseLexer.token == open.tag) {
        loopStart = parseSegment(open, StartPosition)
        loopStartCode = open.tag + valueAt(open.components, loopStart, 0)
      }
    }
    if (loopStart != null) loopStartCode else baseLexer.token
  }

  private def dropSegment(): Unit = if (baseLexer.currentType == ItemType.SEGMENT && startedAt == baseLexer.getSegmentNumber)
    baseLexer.discardSegment()

  private def store(comp: StructureComponent, value: ValueMap, map: ValueMap): Unit =
    if (comp.count == 1) map.put(comp.key, value)
    else getList[ValueMap](comp.key, map).add(value)

  private def parseItem(comp: StructureComponent, map: ValueMap, sub: StructureSubsequence, lead: ValueMap): Unit =
    comp match {
      case ref: ReferenceComponent =>
        store(ref, if (lead != null) lead else parseSegment(ref.segment, ref.position), map)
      case grp: GroupComponent =>
        parseGroup(grp, sub, map, lead)
      case wrap: LoopWrapperComponent =>
        loopStart = null
        val grp = wrap.wrapped
        var instances = 0
        loopIds = wrap.groupId :: loopIds
        do {
          parseGroup(grp, sub, map, null)
          instances += 1
        } while (baseLexer.currentType == ItemType.SEGMENT && grp.identsToEnter.contains(baseLexer.token) &&
          (grp.count == 0 || instances < grp.count))
        if (baseLexer.currentType == ItemType.SEGMENT && baseLexer.token == wrap.close.tag) {
          enterSegment()
          parseSegment(wrap.close, wrap.endPosition)
        } else segmentError(wrap.close.tag, wrap.groupId, ComponentErrors.MissingRequired, ErrorStates.WillParse,
          segmentNumber)
        loopIds = loopIds.tail
    }

  private def parseGroup(grp: GroupComponent, sub: StructureSubsequence, map: ValueMap, lead: ValueMap): Unit = {
    val terms = sub.groupTerms.get(grp).map(_.idents).getOrElse(Set[String]())
    val outer = sub.comps.keySet
    val gmap = new java.util.HashMap[String, Object]
    // An instance ends at a segment that starts another instance or what follows the group, and at
    // any other segment of the structure the group does not hold.
    parseSequence(grp.seq, gmap, tag => terms.contains(tag) || outer.contains(tag) || grp.identsToEnter.contains(tag) ||
      structTags.contains(tag) && !grp.seq.compTags.contains(tag), false, lead)
    store(grp, gmap, map)
  }
}

/** Base of the parsers for text with separator characters. */
abstract class DelimiterSchemaParser(val delimLexer: DelimiterLexer, flag: Boolean, sc: StorageContext)
  extends SchemaParser(delimLexer, sc)

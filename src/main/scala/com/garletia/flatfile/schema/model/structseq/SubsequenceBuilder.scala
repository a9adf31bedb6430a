/*
 * Breaks an ordered list of structure components into StructureSubsequence entries. Each entry
 * holds a map from the tokens that identify its components to those components, plus the
 * Terminations that end it. At construction the class records the last mandatory item and the tags
 * seen and reused at this level. Subclasses implement splitr and buildSubSequences, calling back
 * into splitHead and addNonEmpty; each of these appends one subsequence to seqs and then hands the
 * remaining components back to splitr.
 */
package com.garletia.flatfile.schema.model.structseq

import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.model.Usage.MandatoryUsage
import org.apache.log4j.Logger
import java.util.Collections

import scala.annotation.tailrec

abstract class SubsequenceBuilder(items: List[StructureComponent]) {
  type CompList = List[StructureComponent]
  type Tag = String
  val logger = Logger.getLogger(this.getClass.getName)

  /**
   * The message is by-name, so it is built only when trace is enabled, though it is then written
   * at debug level.
   */
  def traceLog(msg: => String): Unit = {
    if (logger.isTraceEnabled()) logger.debug(msg)
  }
  val emptyIterator: java.util.Iterator[String] = Collections.emptyIterator[String]()
  private var lastReq: StructureComponent = null
  // Ends as the last mandatory item in list order, or stays null if no item is mandatory.
  items.foreach(item => if (item.usage == MandatoryUsage) lastReq = item)
  def lastRequired(): StructureComponent = lastReq

  /**
   * items.head fails on an empty list, so construction needs at least one component.
   */
  val startPos = items.head.position

  // tags seen at this level, and those occurring more than once
  val (allAtLevel, reusedSegments) = items.
      filter(i => !i.isInstanceOf[LoopWrapperComponent]).
      map(StructureComponent.compTag).
      foldLeft((Set[String](),Set[String]()))((col, tag) => if (col._1.contains(tag)) (col._1, col._2 + tag) else (col._1 + tag, col._2))

  // Loop wrappers are left out of the tags above; for tags A, B, A the fold gives allAtLevel {A,
  // B} and reusedSegments {A}.
  traceLog(s"handling structure from ${startPos}: ${items.foldLeft("")((txt,comp) => txt + " " + comp.key)})")
  if (reusedSegments.nonEmpty) traceLog(s"found ${reusedSegments.size} reused segments: ${reusedSegments.foldLeft("")((txt, seg) => txt + " " + seg)}")

  val seqs = scala.collection.mutable.Buffer[StructureSubsequence]()

  def identsForComponent(comp: StructureComponent): Seq[String] = comp match {
    case seg: ReferenceComponent => Seq(StructureComponent.segmentTag(seg.segment))
    case grp: GroupComponent => grp.identsToEnter.toSeq
    case wrap: LoopWrapperComponent => Seq(wrap.startCode)
  }

  /**
   * Walks components from last to first, so each group's Terminations take the mandatory count and
   * idents of only the components after it, plus the group's own entry idents and variants. For
   * [G, R] with R mandatory and terms.required 0, G gets required 1 and the idents of terms, R and
   * G.
   */
  def groupTerms(incl: List[StructureComponent], terms: Terminations) = {
    val (_, _, _, grps) = incl.reverse.foldLeft((terms.required, terms.idents, terms.matcher.tagVariants, Map[StructureComponent, Terminations]()))((prev, comp) => {
      val (cnt, ids, tvars, acc) = prev
      val ncnt = if (comp.usage == MandatoryUsage) cnt + 1 else cnt
      val nids = ids ++ identsForComponent(comp)
      comp match {
        case grp: GroupComponent =>
          val ntvars = VariantsMap.union(tvars, grp.variantsToEnter)
          (ncnt, nids, ntvars, acc + (grp -> new Terminations(cnt, ids ++ grp.identsToEnter, VariantMatcher(ntvars))))
        case _ => (ncnt, nids, tvars, acc)
      }
    })
    grps
  }

  def addNormal(incl: List[StructureComponent], repeat: Boolean, terms: Terminations): Unit = {
    // Tokens become map keys, so a token shared by several components keeps only the last one.
    val comps = incl.flatMap{c => for (token <- identsForComponent(c)) yield (token, c)}.toMap

    traceLog(s"got comps ${comps.foldLeft("")((acc,p) => acc + " " + p + "._1 -> " + p._2.ident)}")

    val grps = groupTerms(incl, terms)

    if (logger.isTraceEnabled()) {
      logger.trace(s"added normal subsequence with components ${incl.map(_.ident)}")
      for ((grp, terms) <- grps) {
        logger.trace(s"group ${grp.ident} has terms (${terms.required} required): ${terms.idents.foldLeft("")((txt, id) => txt + " " + id)})")
      }
    }
    // The subsequence starts at the first component's position, so incl must be non-empty.
    seqs += new StructureSubsequence(incl.head.position, repeat, comps, VariantMatcher(VariantsMap.buildTagVariants(incl)), terms, grps)
  }

  def addRequired(req: StructureComponent) = {
    val id = StructureComponent.compTag(req)
    traceLog(s"added required component ${req.ident}")
    val matcher = VariantMatcher(VariantsMap.buildTagVariants(req))
    // A lone required component repeats and is ended by its own tag, with a required count of 1.
    seqs += new StructureSubsequence(req.position, true, Map(id -> req), matcher, new Terminations(1, Set(id), matcher), Map[StructureComponent, Terminations]())
  }

  def reqCount(comps: List[StructureComponent]): Int = comps.foldLeft(0){(acc, c) =>
    if (c.usage == MandatoryUsage) acc + 1
    else acc
  }

  /**
   * Gathers leading non-mandatory components and returns them in their original order, with the
   * rest starting at the first mandatory one or empty.
   */
  @tailrec
  final def findreq(rem: List[StructureComponent], acc: List[StructureComponent]): (List[StructureComponent], List[StructureComponent]) = {
    rem match {
      case h :: t if h.usage != MandatoryUsage => findreq(t, h :: acc)
      case _ => (acc.reverse, rem)
    }
  }

  /**
   * Adds head alone as a repeating subsequence. If single, its own idents end it; if head.count is
   * 1, rest's idents plus head's do; otherwise rest's idents minus head's, so a repeat of head's
   * tag stays inside.
   */
  def splitHead(single: Boolean, head: StructureComponent, rest: List[StructureComponent], terms: Terminations): Unit = {
    val (termIds, termVars) = if (single) {
      (identsForComponent(head).toSet, VariantsMap.buildTagVariants(head))
    } else {
      val restIds = rest.flatMap(identsForComponent(_)).toSet
      if (head.count == 1)
        (restIds ++ identsForComponent(head), VariantsMap.buildTagVariants(head :: rest))
      else
        (restIds -- identsForComponent(head), VariantsMap.buildTagVariants(rest))
    }
    addNormal(List(head), true, new Terminations(reqCount(rest), termIds, VariantMatcher(termVars)))
    splitr(rest, List(), terms)
  }

  def splitHead(head: StructureComponent, rest: List[StructureComponent], terms: Terminations): Unit =
    splitHead(false, head, rest, terms)

  def splitr(comps: List[StructureComponent], acc: List[StructureComponent], terms: Terminations): Unit

  /**
   * Adds acc as a non-repeating subsequence, ended by rest's idents that are not also in acc, then
   * always continues splitting rest.
   */
  def addNonEmpty(acc: List[StructureComponent], rest: List[StructureComponent], terms: Terminations): Unit = {
    if (acc.nonEmpty) {
      val termIds = rest.flatMap(identsForComponent(_)).toSet
      val inclIds = acc.flatMap(identsForComponent(_)).toSet
      val terMatcher = VariantMatcher(VariantsMap.buildTagVariants(rest))
      addNormal(acc, false, new Terminations(reqCount(rest), termIds -- inclIds, terMatcher))
    }
    splitr(rest, List(), terms)
  }

  def buildSubSequences(single: Boolean, tag: Option[String]): List[StructureSubsequence]
}

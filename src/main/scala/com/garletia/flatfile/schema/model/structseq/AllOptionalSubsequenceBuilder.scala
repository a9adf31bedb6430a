/*
 * Turns a list of structure components into StructureSubsequence objects. A CHOICE group yields
 * exactly one subsequence keyed by segment ident. Any other group goes through buildNonChoice,
 * which fills the inherited seqs buffer through addNormal, addNonEmpty and splitHead and returns
 * seqs.toList. Leading optional components are packed with the first mandatory one, and splitr
 * then cuts the remainder at reused segments and at lastRequired().
 */
package com.garletia.flatfile.schema.model.structseq

import com.garletia.flatfile.schema.model.{GroupComponent, MandatoryUsage, ReferenceComponent, StructureComponent}

class AllOptionalSubsequenceBuilder(items: List[StructureComponent]) extends SubsequenceBuilder(items) {

  /**
   * Every CHOICE item must be a ReferenceComponent with count 1, otherwise
   * IllegalArgumentException is thrown; an empty list passes the map and fails at the empty-group
   * case instead.
   */
  override def buildSubSequences(repeat: Boolean, group: Option[String]): List[StructureSubsequence] = {
    group match {
      case Some("CHOICE") =>
        val segmap = items.map {
          case item: ReferenceComponent if item.count == 1 => StructureComponent.segmentIdent(item.segment) -> item
          case _: ReferenceComponent => throw new IllegalArgumentException("Segments in CHOICE group must be singletons")
          case _ => throw new IllegalArgumentException("CHOICE group must consist only of segments")
        }.toMap
        items match {
          case (ref: ReferenceComponent) :: _ =>
            // The one subsequence takes the first reference's position, is non-repeating, and
            // terminates on every segment ident of the group.
            val positional = ref.position
            val matcher = VariantMatcher(VariantsMap.buildTagVariants(items))
            val terms = new Terminations(1, segmap.keySet, matcher)
            List(new StructureSubsequence(positional, false, segmap, matcher, terms, Map()))
          case _ => throw new IllegalArgumentException("CHOICE group cannot be empty")
        }
      case _ => buildNonChoice(repeat, items)
    }
  }

  @scala.annotation.tailrec
  override final def splitr(rem: CompList, acc: CompList, terms: Terminations): Unit = {
    rem match {
      case h :: t =>
        val id = StructureComponent.compIdent(h)
        // Do we have a reused component to overcome?
        if (reusedSegments.contains(id) && t.exists(x => identsForComponent(x).contains(id))) {
          // yes, so search for a non-empty split sequence
          val (seq, rest) = findreq(t, h :: acc)
          // Empty rest means findreq found no split point, so acc is flushed first to keep
          // component order before splitHead handles h alone.
          if (rest.isEmpty) {
            // we didn't find a split-point, so add what was accumulated...
            if (acc.nonEmpty) {
              addNormal(acc.reverse, repeat = false, terms)
            }
            // and process the reused component
            splitHead(h, t, terms)
          } else {
            addNonEmpty(seq, rest, terms)
          }
        } else if (h != lastRequired() || acc.isEmpty) {
          splitr(t, h :: acc, terms)
        } else {
          addNonEmpty(acc.reverse, rem, terms)
        }
      case Nil =>
        if (acc.nonEmpty) {
          addNormal(acc.reverse, repeat = false, terms)
        }
    }
  }

  /**
   * Adds one non-repeating subsequence per component, terminated by the idents of all later
   * components; a count-1 component also terminates on its own idents, so a second occurrence ends
   * it.
   */
  def buildSingletonSubs(items: CompList): Unit = {
    val tags = items.flatMap(identsForComponent).toSet

    @scala.annotation.tailrec
    def singletonSubs(rem: CompList): Unit = {
      rem match {
        case h :: t =>
          val restIds = t.flatMap(identsForComponent).toSet
          val (termIds, termVars) = if (h.count == 1) {
            val tags = restIds ++ identsForComponent(h)
            (tags, VariantsMap.buildTagVariants(rem))
          } else {
            (restIds, VariantsMap.buildTagVariants(t))
          }
          addNormal(List(h), repeat = false, new Terminations(0, termIds, VariantMatcher(termVars)))
          singletonSubs(t)
        case Nil => ()
      }
    }

    singletonSubs(items)
  }

  def buildNonChoice(repeat: Boolean, items: CompList): List[StructureSubsequence] = {

    def splitFirstRequired(comps: CompList): Unit = {
      comps match {
        case h :: t if h.usage != MandatoryUsage =>
          // For example optional A, optional B, mandatory C, D gives lead A,B, req C and rest D.
          val (lead, rest) = comps.span(_.usage != MandatoryUsage)
          rest match {
            case req :: rest =>
              val leadIds = lead.map(StructureComponent.compIdent).toSet
              val restIds = rest.map(StructureComponent.compIdent).toSet -- leadIds

              val termIds = restIds + StructureComponent.compIdent(req)
              val matcher = VariantMatcher(VariantsMap.addTagVariants(req, VariantsMap.buildTagVariants(rest)))
              val restReq = reqCount(rest)
              // Lead plus req repeat as one subsequence, ended by req's ident or any later ident
              // not already in lead.
              addNormal(lead :+ req, repeat = true, new Terminations(restReq, termIds, matcher))

              // A req whose count is not 1 also gets a req-only subsequence whose terminations
              // leave out req's own ident.
              if (req.count != 1) {
                addNormal(List(req), repeat = false, new Terminations(restReq, restIds, matcher))
              }
              splitr(rest, Nil, EmptyTerminations)
            // No mandatory component: repeating input gets one subsequence per component,
            // otherwise splitr handles the list.
            case Nil =>
              val tags = comps.foldLeft(Set[String]()) {
                case (accum, item) => accum ++ identsForComponent(item)
              }
              val matcher = VariantMatcher(VariantsMap.buildTagVariants(comps))
              if (repeat) {
                comps.foreach { comp =>
                  val compTags = identsForComponent(comp)
                  // A count-1 component ends on any tag, its own included; a repeatable one
                  // excludes its own tags.
                  val termTags = if (comp.count == 1) {
                    tags
                  } else {
                    tags -- compTags
                  }
                  val tagMap = compTags.map(tag => tag -> comp).toMap
                  val grpTerms: Map[StructureComponent, Terminations] = comp match {
                    case grp: GroupComponent =>
                      Map(grp -> new Terminations(0, termTags, matcher))
                    case _ => Map()
                  }
                  seqs += new StructureSubsequence(comp.position, false, tagMap, matcher, new Terminations(0, termTags, matcher), grpTerms)
                  if (logger.isDebugEnabled) {
                    logger.debug(s"added singleton subsequence for component ${comp.ident} with terminations $termTags")
                    if (grpTerms.nonEmpty) logger.debug(s"group terms $grpTerms")
                  }
                }
              } else {
                splitr(comps, Nil, EmptyTerminations)
              }
          }
        // A mandatory first component goes straight to splitHead.
        case h :: t => splitHead(h, t, EmptyTerminations)
      }
    }

    splitFirstRequired(items)
    seqs.toList
  }

}

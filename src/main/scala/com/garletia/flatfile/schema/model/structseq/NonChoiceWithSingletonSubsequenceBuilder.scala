package com.garletia.flatfile.schema.model.structseq

import scala.annotation.tailrec

import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.model.Usage.MandatoryUsage

class NonChoiceWithSingletonSubsequenceBuilder(items: List[StructureComponent]) extends AllOptionalSubsequenceBuilder(items) {

  // Non-Choice: singleton subs include req count 1,2,3,... comp followed by optional,optional...
  // since tags are optional, buildAllOptional already ensures any subsequent req comps will be included in term tags
  override def buildSingletonSubs(items: CompList) = {
    @tailrec
    def loop(rem: CompList): Unit =
      rem match {
        case h :: t => {
          val restIds = t.flatMap(identsForComponent).toSet

          val (termIds, termVars) =
            // With count 1, variants are built from h and the components after it; with a higher
            // count, variants come from the later components only.
            if (h.count == 1)
              (restIds, VariantsMap.buildTagVariants(rem))

            // for cnt > 1 h will terminate itself
            else
              (restIds -- identsForComponent(h), VariantsMap.buildTagVariants(t))

          addNormal(List(h), false, Terminations(0, termIds, VariantMatcher(termVars)))

          // Adds one subsequence per component, in list order.
          loop(t)
        }
        case _ => ()
      }

    loop(items)
  }

  override def buildNonChoice(repeat: Boolean, items: CompList) = {

    def addSubsequence(comps: CompList, terms: Set[Tag], matcher: VariantMatcher): Unit =
      comps.foreach {
        comp =>
          val compTags = identsForComponent(comp)
          // drop this comp's ids from the terms if count > 1, else supplied terms already include it
          val termTags = if (comp.count == 1) terms else (terms -- compTags)
          val tagMap = compTags.map(tag => tag -> comp).toMap

          // Only group components carry their own group terminations.
          val grpTerms: Map[StructureComponent, Terminations] =
            comp match {
              case gc: GroupComponent => Map(gc -> Terminations(0, termTags, matcher))
              case _                  => Map()
            }

          seqs += StructureSubsequence(comp.position, false, tagMap, matcher, Terminations(0, termTags, matcher), grpTerms)
          logger.trace(s"added singleton subsequence for component ${comp.ident} with terminations ${termTags}")

          if (grpTerms.nonEmpty) {
            logger.trace(s"group terms ${grpTerms}")

          }
      }

    // generate sequences by scanning to the first required comp - 'req'
    // generate normal sequence for items to 'req' inclusive and 'bridging' sequences for each subsequent variant
    // => essentially buildChoice on [...lead, req] :: rest.map(List(_))
    def splitFirstRequired(items: CompList, repeat: Boolean): Unit = items match {
      // An empty list matches no case and throws MatchError; a list that starts with a mandatory
      // component goes straight to splitHead.
      case h :: t if h.usage != MandatoryUsage =>
        items.span(_.usage != MandatoryUsage) match {
          case (lead, req :: rest) => {
            val leadIds: Set[Tag] = lead.map(StructureComponent.compTag).toSet
            // Tags that already occur in lead are removed so that they do not end the leading
            // subsequence.
            val restIds = rest.map(StructureComponent.compTag).toSet -- leadIds
            val termIds = restIds + StructureComponent.compTag(req)
            val matcher = VariantMatcher(VariantsMap.addTagVariants(req, VariantsMap.buildTagVariants(rest)))
            val restReq = reqCount(rest)
            addNormal(lead :+ req, true, Terminations(restReq, termIds, matcher))
            // add a subsequence *beginning* with each comp after req
            // in case following comps will have to match some of the tags the current subsequence will absorb
            // except for comp count == 1 since that's covered by subsequent addNormal
            if (req.count != 1) addNormal(List(req), false, Terminations(restReq, restIds, matcher))

            // The components after req get empty terminations here.
            splitr(rest, Nil, EmptyTerminations)
          }

          // With no mandatory component, repeat puts every tag into the terminations of each
          // component's subsequence; otherwise singleton subsequences are built.
          case _ =>
            // no required comp at all
            val tags = items.foldLeft(Set[Tag]())((acc, item) => acc ++ identsForComponent(item))
            val matcher = VariantMatcher(VariantsMap.buildTagVariants(items))
            if (repeat) addSubsequence(items, tags, matcher)
            else buildSingletonSubs(items)
        }

      case h :: t => splitHead(false, h, t, EmptyTerminations)
    }

    splitFirstRequired(items, repeat)
    // Returns every subsequence that the calls above added to seqs.
    seqs.toList
  }

}

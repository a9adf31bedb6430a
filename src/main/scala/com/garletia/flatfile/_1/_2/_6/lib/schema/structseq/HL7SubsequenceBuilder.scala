/*
 * Builds HL7 structure subsequences from a component list. A CHOICE group becomes one subsequence
 * keyed by segment ident, and any of its segments ends it. Any other group is split at its first
 * mandatory component: the leading optional components plus that component form one subsequence,
 * and the rest goes to the inherited splitHead or splitr. Results accumulate in seqs, which the
 * build methods return as a list.
 */
package com.garletia.flatfile._1._2._6.lib.schema.structseq

import com.garletia.flatfile._1._2._6.lib.schema.EdiSchema._

class HL7SubsequenceBuilder(items: List[StructureComponent])
    extends SubsequenceBuilder(items) {

  def buildNonChoice(group: Option[String],
                     items: List[StructureComponent]): List[StructureSubsequence] = {
    // Splits the whole component list and returns what splitFirstRequired added to seqs.
    splitFirstRequired(items, items)
    seqs.toList
  }

  override protected def buildSubSequences(group: Option[String]): List[StructureSubsequence] = {
    group match {
      case Some("CHOICE") =>
        // Maps each segment ident to its reference; a repeating reference or any non-segment
        // component throws.
        val segmap: ComponentMap = (items map {
          case ref: ReferenceComponent if ref.cnt == 1 =>
            (ref.segment.ident, ref)
          case _: ReferenceComponent =>
            throw new IllegalArgumentException("Segments in CHOICE group must be singletons")
          case _ =>
            throw new IllegalArgumentException("CHOICE group must consist only of segments")
        }).toMap
        // The subsequence takes the first reference's position; an empty group reaches this case
        // and throws.
        val position = items match {
          case (ref: ReferenceComponent) :: _ =>
            ref.position
          case _ =>
            throw new IllegalArgumentException("CHOICE group cannot be empty")
        }
        // Every choice segment ident ends the subsequence, with count 1.
        val terms: Terminations = Terminations(1, segmap.keySet)
        val subsq: StructureSubsequence = StructureSubsequence(position.position, segmap, terms, Map())
        List(subsq)

      case _ =>
        buildNonChoice(group, items)
    }
  }

  private def splitFirstRequired(comps: List[StructureComponent],
                                 items: List[StructureComponent]): Unit = {
    items match {
      case (h :: _) if h.usage != MandatoryUsage =>
        // For usages optional, optional, mandatory, optional, lead holds the two optional items
        // and reqanddone starts at the mandatory one.
        val (lead, reqanddone) = items span (_.usage != MandatoryUsage)
        reqanddone match {
          case (req :: rest) =>
            // Build the segment map for termination of the mandatory sequence - the first mandatory segment belongs
            // in the termination set as repeating or starting a new subsequent segment.

            val comps = lead :+ req
            // Keys references by ident, loop wrappers by start code and groups by each tag that
            // enters them; a later duplicate key replaces an earlier one.
            val segmap: ComponentMap = ((Map[String, StructureComponent]() /: comps) {
              case (acc, ref: ReferenceComponent) =>
                acc + (ref.ident -> ref)
              case (acc, wrap: LoopWrapperComponent) =>
                acc + (wrap.startCode -> wrap)
              case (acc, grp: GroupBase) =>
                (acc /: grp.tagsToEnter) {
                  case (accv, tag) =>
                    accv + (tag -> grp)
                }
            })
            // With lead A, req B and rest B, C: restIds is C, because B is already a key, and
            // termIds is B, C.
            val restIds: Set[String] = (rest map compIdent).toSet -- segmap.keySet
            val termIds: Set[String] = restIds + compIdent(req)
            val restReq = reqCount(rest)

            // First add the leading optional components along with the first mandatory one
            addNormal(lead :+ req, Terminations(restReq, termIds))
            // a mandatory component that may repeat also gets a subsequence of its own
            if (req.count != 1) addNormal(List(req), Terminations(restReq, restIds))

            // The remainder is split from scratch with empty terminations.
            splitr(rest, List(), EmptyTerminations)

          case _ =>
            // No mandatory component, so the whole list goes to splitr.
            splitr(comps, List(), EmptyTerminations)
        }
      // A mandatory first component is split off directly by splitHead.
      case (h::t) => splitHead(h, t, EmptyTerminations)
      // An empty list adds nothing.
      case Nil =>
    }
  }

}

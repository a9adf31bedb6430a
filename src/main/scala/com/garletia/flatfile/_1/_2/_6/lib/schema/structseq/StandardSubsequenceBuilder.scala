/*
 * Builds subsequences by sending the component list, with empty terminations, to splitReuses and
 * returning what accumulates in seqs. Inside a group the head component is split off with
 * splitHead; outside one the list goes to splitr, and an empty list adds nothing.
 */
package com.garletia.flatfile._1._2._6.lib.schema.structseq

import com.garletia.flatfile._1._2._6.lib.schema.EdiSchema._

class StandardSubsequenceBuilder(items: List[StructureComponent])
    extends SubsequenceBuilder(items) {

  override protected def buildSubSequences(group: Option[String]): List[StructureSubsequence] = {
    splitReuses(items, EmptyTerminations, group)
    seqs.toList
  }

  private def splitReuses(comps: List[StructureComponent],
                          terms: Terminations,
                          group: Option[String]): Unit = {
    comps forall (_.usage != MandatoryUsage)
    debugLog(s"splitting reuses for components ${comps map (_.ident)}")
    comps match {
      case (h :: t) =>
        // Inside a group, the first component is split off as the head
        if (group.isDefined) {
          if (comps.head == h) splitHead(h, t, terms)
          else splitr(comps, List(), terms)
        } else splitr(comps, List(), terms)
      case _ =>
    }
  }
}

package com.garletia.flatfile.schema.model.structseq

import com.garletia.flatfile.schema.model.StructureComponent

/**
 * Splits a sequence at its required components: each required component starts a new subsequence,
 * and the optional ones before it join the subsequence before. A segment tag used again at the same
 * level also starts a new subsequence, which the reused tag ends. Inside a group the lead component
 * is split off first.
 */
class StandardSubsequenceBuilder(items: List[StructureComponent]) extends SubsequenceBuilder(items) {

  override def buildSubSequences(single: Boolean, group: Option[String]): List[StructureSubsequence] = {
    items match {
      case h :: t if group.isDefined => splitHead(single, h, t, EmptyTerminations)
      case _ => splitr(items, Nil, EmptyTerminations)
    }
    seqs.toList
  }

  @scala.annotation.tailrec
  override final def splitr(rem: CompList, acc: CompList, terms: Terminations): Unit = rem match {
    case h :: t if h.usage == com.garletia.flatfile.schema.model.MandatoryUsage =>
      if (acc.nonEmpty) addNonEmpty(acc.reverse, rem, terms)
      else splitHead(false, h, t, terms)
    case h :: t if acc.exists(c => identsForComponent(c).exists(identsForComponent(h).contains)) =>
      val inclIds = acc.flatMap(identsForComponent).toSet
      val termIds = rem.flatMap(identsForComponent).toSet -- inclIds ++ identsForComponent(h)
      addNormal(acc.reverse, repeat = false,
        new Terminations(reqCount(rem), termIds, VariantMatcher(VariantsMap.buildTagVariants(rem))))
      splitr(rem, Nil, terms)
    case h :: t => splitr(t, h :: acc, terms)
    case Nil => if (acc.nonEmpty) addNormal(acc.reverse, repeat = false, terms)
  }
}

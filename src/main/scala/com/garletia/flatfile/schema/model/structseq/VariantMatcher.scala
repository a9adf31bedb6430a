/*
 * Picks which variant segments fit a segment tag by checking values at fixed positions against
 * each component's code set, and merges matchers. findIdent pulls from the value iterator only as
 * far as the highest position any candidate asks for, buffering what it reads so every candidate
 * sees the same values. union hands the work to VariantsMap.union unless either side is empty.
 */
package com.garletia.flatfile.schema.model.structseq

import org.apache.log4j.Logger
import com.garletia.flatfile.schema.model.VariantSegment
import com.garletia.flatfile.schema.model.DelimitedElementComponent

class VariantMatcher(val tagVariants: Map[String, List[VariantSegment]]) {
  val logger = Logger.getLogger(this.getClass().getName())

  def findIdent(tag: String, values: java.util.Iterator[String]): List[String] = {
    import scala.collection.mutable
    val vals: mutable.Buffer[String] = mutable.Buffer.empty[String]
    // reads values up to the given index, padding with null once the input runs out
    def loadTo(index: Int) {
      // For example, asking for index 3 fills positions 0 to 3; a later request for index 1 reads
      // the buffer without touching the iterator.
      while (vals.size <= index) if (values.hasNext()) vals += values.next() else vals += null
    }
    tagVariants.get(tag) match {
      // Matching segments keep their list order; a segment with no varValues passes because forall
      // on an empty collection is true.
      case Some(l) => l filter { vseg =>
        vseg.varValues forall {
          case (index, ecomp: DelimitedElementComponent) => {
            loadTo(index)
            val value = vals(index)
            val codes = ecomp.element.codeSet
            logger.trace(s"Found value $value at position $index, matching against code" +
              (if (codes.size == 1) s"'${codes.keysIterator.next()}'" else s"set with ${codes.size} values"))
            codes.contains(value)
          }
        }
      } map {
        _.ident
      }
      case None => Nil
    }
  }

  def union(other: VariantMatcher): VariantMatcher = {
    // An empty side is dropped, so no new map is built.
    if (tagVariants.isEmpty)
      other
    else if (other.tagVariants.isEmpty)
      this
    else
      VariantMatcher.apply(VariantsMap.union(this.tagVariants, other.tagVariants))
  }

  def ++(other: VariantMatcher): VariantMatcher = union(other)

  override def toString(): String =
    "variants {" + tagVariants.keys.toSeq.sorted.foldLeft("")((acc, k) =>
      acc + " " + k + " (" + tagVariants(k).foldLeft("")((acc, v) =>
        acc + " " + v.ident) + " )") +
      " }"
}

object VariantMatcher {
  def apply(varsegs: Map[String, List[VariantSegment]]): VariantMatcher = new VariantMatcher(varsegs)

  val EmptyVariantMatcher = VariantMatcher.apply(VariantsMap.EmptyVariantsMap)
}

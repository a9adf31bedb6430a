/*
 * Finds which segments and groups recur across several single-structure schemas, then reports
 * which loaded structure already covers most of them. main loads each schema named after the first
 * argument and folds the items of its first area through accumulateCommon, which builds occurrence
 * counts plus nested counts per group. cutAtLimit drops whatever falls short of sharedCountLimit.
 * countFound scores each structure against the surviving identifiers, and the gaps of the top
 * scorer are printed.
 */
package com.garletia.flatfile.hl7

import java.io._

import com.garletia.flatfile.schema.SchemaJavaDefs
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.yaml.YamlReader

object SchemaMerge extends SchemaJavaDefs {
  /**
   * Minimum occurrence count for an identifier to be shared; with 2, an ident found in schemas A
   * and C passes, while one found only in B does not.
   */
  val sharedCountLimit = 2

  private type ItemCounts = Map[String,Int]
  /**
   * Per group ident, the counts and nested groups of its children; the inner map is left untyped
   * so the type can nest, and is cast back on recursion.
   */
  private type NestedGroups = Map[String,(ItemCounts, Map[String, _])]

  private def accumulateCommon(comps: List[StructureComponent],
                               counts: ItemCounts,
                               groups: NestedGroups) : (ItemCounts, NestedGroups) = comps match {
    case Nil => (counts, groups)
    case h :: t => {
      // This counts occurrences, not schemas, so an ident repeated within one sequence adds more
      // than one.
      val ncounts = counts + (h.ident -> (counts.getOrElse(h.ident, 0) + 1))
      val ngroups = h match {
        case hg:GroupComponent =>
          val (cnts, grps) = groups.getOrElse(hg.ident, (Map.empty[String, Int], Map.empty[String, Any]))
          groups + (hg.ident -> accumulateCommon(hg.seq.items, cnts, grps.asInstanceOf[NestedGroups]))
        case _ => groups
      }
      accumulateCommon(t, ncounts, ngroups)
    }
  }

  private def cutAtLimit(counts: ItemCounts, groups: NestedGroups) : (ItemCounts, NestedGroups) = {
    val cnts = counts.filter {
      case (ident, count) => count >= sharedCountLimit
    }
    // A nested group survives only if its own ident passed the cut at this level.
    val grps = groups.filter {
      case (key, _) => cnts.contains(key)
    }.map {
      case (key, (ncnts, ngrps)) => (key -> cutAtLimit(ncnts, ngrps.asInstanceOf[NestedGroups]))
    }
    (cnts, grps)
  }

  /**
   * Only top-level identifiers are scored; group contents are not checked.
   */
  private def countFound(comps: List[StructureComponent], idents: Set[String], acc: Int): Int = comps match {
    case Nil => acc
    case h :: t => countFound(t, idents, if (idents.contains(h.ident)) acc+1 else acc)
  }

  def main(args: Array[String]) : Unit = {
    // args(0) is the output path, so at least two schema paths must follow.
    if (args.length < 3) {
      System.err.println("Missing required arguments:\n  - output schema path (file system)\n  - two or more schemas to combine (file system or classpath paths)")
      throw new IllegalArgumentException("Missing required arguments")
    }

    val schemas: Array[EdiSchema] = args.tail.map(x => {
      val source = YamlReader.findSchema(x)
      val yaml = new YamlReader()
      val reader = new InputStreamReader(source.input)
      val schema = try yaml.loadYaml(reader, source.prefixPaths) finally reader.close()
      if (schema.structures.size != 1) {
        throw new IllegalArgumentException(s"Schema $x contains multiple structure definitions")
      }

      schema
    })

    // Given all of the schemas, compute a set of groups and fields that appear in two or more

    val itemseqs: List[List[StructureComponent]] = schemas.map(_.structures.head._2.areas.head._2.items).toList

    val (counts, groups) = itemseqs.foldLeft((Map[String, Int](), Map[String, (ItemCounts, Map[String, _])]()))((acc, itemseq) =>
      accumulateCommon(itemseq, acc._1, acc._2))
    println(s"Processed ${schemas.length} schemas")
    println(counts)
    println(groups)

    val (ccounts, cgroups) = cutAtLimit(counts, groups)
    println("After cuts")
    println(ccounts)
    println(cgroups)

    val idents = ccounts.keySet
    val matches = itemseqs.map(itemseq => (countFound(itemseq, idents, 0), itemseq))
    // Ties go to the earliest schema in argument order.
    val best = matches.zipWithIndex.maxBy(twoTup => twoTup._1._1)
    println(s"Best match is ${schemas(best._2).structures.head._1} which has ${best._1._1} of ${idents.size} items present")
    val beststruct = schemas(best._2).structures.head._2
    val items = beststruct.areas.head._2.items.foldLeft(Set.empty[String])((acc, item) =>  acc + item.ident)
    val missing = idents -- items
    println(s"Missing items are $missing")
  }
}

/*
 * Reads a directory tree of quoted, comma-separated HIPAA table files and writes one schema YAML
 * file for each transaction-set directory. For each version directory and each set directory
 * inside it, main builds element, composite and segment definitions from the header, detail and
 * free-form files. It then builds a mutable map of areas from the set detail rows whose (area,
 * position) pair appears in a B record of the implementation details file. That shared area map
 * then goes through a fixed order of passes that rewrite components and segments in place:
 * implementation data, unique segment identifiers, HL usage, nestings, then variant segments. Each
 * pass sees the changes made by the ones before it. The result is written with YamlWriterForX12
 * and read back with a YamlReader, so a schema that doesn't load stops the run.
 */
package com.garletia.flatfile.schema.convert

import java.io._

import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.lexical.x12.X12Constants
import com.garletia.flatfile.schema.model.{DefinedPosition, EdiForm, EdiSchema, EdiSchemaVersion, Usage}
import com.garletia.flatfile.schema.model.mutable._
import com.garletia.flatfile.schema.x12.{HIPAAForm, X12FormConverter}
import com.garletia.flatfile.schema.yaml.YamlReader

import scala.collection.immutable.TreeMap
import scala.collection.mutable
import scala.io.Source

// Convert HIPAA table data to schema YAML format

object HipaaTablesConverter {

  /**
   * Extension used both when writing a schema and when reading it back in verifySchema.
   */
  val yamlExtension = ".esl"
  val codesExtension = ".cs"

  // input file basenames

  val transHeadersName = "sethead.txt"
  val transDetailsName = "setdetl.txt"
  val segmentHeadersName = "seghead.txt"
  val segmentDetailsName = "segdetl.txt"
  val compositeHeadersName = "comhead.txt"
  val compositeDetailsName = "comdetl.txt"
  val elementHeadersName = "elehead.txt"
  val elementDetailsName = "eledetl.txt"
  val freeFormName = "freeform.txt"

  /**
   * Implementation and nesting files read from each transaction-set directory; the nesting file is
   * optional, and main checks that it exists before use.
   */
  val implementationDetailsName = "condetl.txt"
  val implementationTextName = "context.txt"
  val nestingName = "nesting.txt"

  // special values in freeFormName

  val segmentNoteText = "*SEGNTE"
  /**
   * Each marker is compared with a whole line of the free-form file; parseFreeform then reads the
   * one or two lines that follow it as that marker's data.
   */
  val compositeNoteText = "*COMNTE"
  val codeSetText = "*ELECOD"

  // suffix to add to loop ID to create a distinct group ID
  val groupIdentSuffix = "_Loop"

  // special transaction element values with non-standard usage
  val setHeader = "ST"
  /**
   * Rows for these segment ids are skipped by checkEnvelope; the usage pass skips only SE rows, so
   * ST rows still reach it, with their own rule for elements coded "5".
   */
  val setTrailer = "SE"

  // Split up quoted, comma-separated strings
  def splitValues(s: String): List[String] = {

    // Values must be fully quoted, contain no quote, and be separated by a single comma with no
    // spaces; for example "a","b" gives List(a, b). An empty line or a trailing comma makes split
    // call head on an empty sequence, which throws NoSuchElementException.
    def stripComma(remain: Seq[Char], acc: List[String]): List[String] = {
      if (remain.isEmpty) {
        acc.reverse
      } else {
        if (remain.head != ',') throw new IllegalArgumentException("missing expected comma after closing quote: " + s)
        split(remain.tail, acc)
      }
    }

    def split(remain: Seq[Char], acc: List[String]): List[String] = {
      if (remain.head != '"') throw new IllegalArgumentException("missing required quote character: " + s)
      val (text, rest) = remain.tail.span(_ != '"')
      if (rest.isEmpty) throw new IllegalArgumentException("missing closing quote character: " + s)
      // Values are pushed onto the head of acc, and stripComma reverses the list when the input
      // runs out.
      stripComma(rest.tail, text.toString :: acc)
    }

    split(s, Nil)
  }

  /**
   * The stream is not closed here; foldInput and parseFreeform, which consume these streams, close
   * them.
   */
  def fileInput(dir: File, name: String) = new FileInputStream(new File(dir, name))

  // fold over the split values of each non-empty, non-comment line
  def foldInput[T](in: InputStream, z: T)(f: (T, List[String]) => T): T = {
    // Lines are decoded as ISO-8859-1, and empty lines and lines starting with # are skipped. The
    // finally closes the stream even when splitValues or f throws.
    try Source.fromInputStream(in, "ISO-8859-1").getLines.filter(line => line.length > 0 && line.head != '#').foldLeft(z) { (acc, line) => f(acc, splitValues(line)) }
    finally in.close()
  }

  /**
   * Each line must hold exactly two values, number and name; if a number appears twice, the later
   * name replaces the earlier one.
   */
  def nameMap(in: InputStream): Map[String, String] = {
    foldInput(in, Map.empty[String, String]) { (map, list) =>
      list match {
        case number :: name :: Nil => map + (number -> name)
        case _ => throw new IllegalArgumentException("wrong number of values in file")
      }
    }
  }

  /**
   * The first character is the rule code and the rest is read as two-digit positions. For example
   * "X0203" gives SyntaxRule("X", List(2, 3)). A pair that doesn't parse, including a lone
   * trailing character, has its stack trace printed and is left out of the list.
   */
  def parseSyntaxRule(line: String): SyntaxRule = {
    val code = line.substring(0, 1)
    val indexes = mutable.Buffer.empty[Int]
    var index = 1
    while (index < line.length) {
      try {
        indexes += line.substring(index, index + 2).toInt
      } catch {
        case e: Exception =>
          e.printStackTrace()
      }
      index += 2
    }
    SyntaxRule(code, indexes.toList)
  }

  /**
   * index is the partition read from the free-form file: 0 for an unpartitioned code, 1 or 2 for a
   * partitioned one.
   */
  case class CodeValue(index: Int, code: String, name: String)

  type CodeSet = Map[String, String]

  // returns triple of maps: segment rules, composite rules, code sets
  def parseFreeform(in: InputStream) = {
    // Lines are consumed in groups: a marker line, a comma-separated header line, then a payload
    // line. When a note isn't flagged "N", its payload line is not read here and comes round again
    // as an ordinary line, which matches no marker and is skipped. A marker at the end of the file
    // without its following lines makes lines.next() throw.
    val lines = Source.fromInputStream(in, "ISO-8859-1").getLines
    val segRules = mutable.Map.empty[String, mutable.Buffer[SyntaxRule]]
    val compRules = mutable.Map.empty[String, mutable.Buffer[SyntaxRule]]
    val codeSets = mutable.Map.empty[String, mutable.Buffer[CodeValue]]
    val partitionSets = mutable.Set.empty[String]
    while (lines.nonEmpty) {
      val s = lines.next()
      if (s == segmentNoteText) {
        val codes = lines.next().split(',')
        // only rules flagged "N" are kept
        if (codes(2) == "N") {
          // codes(0) is the segment id, and the rules for one id build up in file order.
          val buff = segRules.getOrElseUpdate(codes(0), mutable.Buffer.empty[SyntaxRule])
          buff += parseSyntaxRule(lines.next())
        }
      } else if (s == compositeNoteText) {
        val codes = lines.next().split(',')
        if (codes(2) == "N") {
          val buff = compRules.getOrElseUpdate(codes(0), mutable.Buffer.empty[SyntaxRule])
          buff += parseSyntaxRule(lines.next())
        }
      } else if (s == codeSetText) {
        // collect elements that have code set values, and process when complete
        val line = lines.next()
        val codes = line.split(',')
        // The header is id, partition, code; a blank partition counts as 0, and only 1 or 2 marks
        // the id for the merge below.
        val part = codes(1).trim
        val partition = if (part.isEmpty) 0 else part.toInt
        if (partition < 0 || partition > 2) {
          throw new IllegalArgumentException("Invalid partition value in input " + line)
        }
        val id = codes(0)
        if (partition > 0) {
          partitionSets += id
        }
        // The line after the header is the code's name, with its whitespace trimmed.
        val name = lines.next().trim
        val buff = codeSets.getOrElseUpdate(id, mutable.Buffer.empty[CodeValue])
        buff += CodeValue(partition, codes(2), name)
      }
    }
    in.close()

    // Some element code sets are split into two partitions, each of which has a code value that needs to be
    // prepended to a corresponding code in the other partition, to get the actual code value for the element.

    partitionSets.foreach { id =>
      // For each partition-1 code, the merge adds that code on its own and then joined with every
      // partition-2 code. For example, part 1 {A: "X"} and part 2 {1: "Y", 2: "Z"} give A "X", A1
      // "X / Y" and A2 "X / Z". Partition-0 values in such a set are dropped, and an empty part 2
      // leaves just the part-1 codes.
      val partValues = codeSets(id)
      val merged = mutable.Buffer.empty[CodeValue]
      val part1s = partValues.filter(_.index == 1)
      val part2s = partValues.filter(_.index == 2)
      part1s.foreach { cv1 =>
        merged += CodeValue(0, cv1.code, cv1.name)
        part2s.foreach { cv2 =>
          merged += CodeValue(0, cv1.code + cv2.code, cv1.name + " / " + cv2.name)
        }
      }
      // After this replacement every stored value of a partitioned set has index 0, as
      // unpartitioned sets already do, so the consolidation below accepts them.
      codeSets.put(id, merged)
    }

    // Reformat the segment and composite rule maps for return.
    val segs = segRules.map { case (k, v) => (k, v.toList) }
    val comps = compRules.map { case (k, v) => (k, v.toList) }

    // Reformat the code set map for return.
    val sets = codeSets.map { case (k, v) =>
      // Builds a map from code to name; if a code repeats, its last name wins.
      val map = v.foldLeft[CodeSet](Map[String, String]()) { (cs, cv) =>
        cv.index match {
          case 0 => cs + (cv.code -> cv.name)
          case _ =>
            throw new IllegalStateException("Error consolidating values for key " + k)
        }
      }
      (k, map)
    }

    (segs.toMap, comps.toMap, sets.toMap)
  }

  /**
   * Each pair is a record id and its rows, each row being the values after the id.
   */
  type ListOfKeyedLists = List[(String, List[List[String]])]
  val emptyListOfKeyedLists: ListOfKeyedLists = Nil

  // all input files have id as first field, so split that out as the key, use remainder as value
  def gatherGroups(source: String, in: InputStream, count: Int, fill: Option[String]): ListOfKeyedLists = {
    // build a list of keys and list-of-lists values, putting new values at the head of the list as they're acquired
    val result = foldInput(in, emptyListOfKeyedLists) { (acc, list) =>
      // Rows are grouped only while the id stays the same as the previous row's, so an id that
      // comes back after another id gets a second, separate entry.
      val length = list.length

      // Both the entry list and each entry's rows are built newest first; the final fold after
      // this one reverses the rows and, because it prepends, also puts the entries back in input
      // order.
      def append(id: String, next: List[String]): ListOfKeyedLists = {
        acc match {
          case (`id`, values) :: tail => (id, next :: values) :: tail
          case _ => (id, List(next)) :: acc
        }
      }

      list match {
        case id :: rest if length == count => append(id, rest)
        // A row one value short gets fill added at the end; for example, with count 5 and
        // Some("1"), the 4-value segment row id, pos, ident, req gets "1" as its repeat count.
        case id :: rest if fill.nonEmpty && length == count - 1 => append(id, rest :+ fill.get)
        case _ => throw new IllegalArgumentException("wrong number of values in input " + source + ": " + list)
      }
    }
    // reverse all the value lists to get them back in input order
    result.foldLeft(emptyListOfKeyedLists) { (acc, pair) => (pair._1, pair._2.reverse) :: acc }
  }

  // convert loaded maps and lists into composite definitions
  def defineComposites(elemNames: Map[String, String],
                       elements: Map[String, Element],
                       compNames: Map[String, String],
                       groups: ListOfKeyedLists,
                       compRules: Map[String, List[SyntaxRule]],
                       form: EdiForm = HIPAAForm
                      ): Map[String, Composite] = {

    // Each group is a composite id with rows of position, element number and requirement. Every
    // component gets repeat count 1, and an unknown element number throws NoSuchElementException
    // from elements(elem).
    val list = groups.foldLeft(List.empty[Composite]) { (acc, pair) =>
      val key = pair._1
      val comps = pair._2.foldLeft(List.empty[SegmentComponent]) { (acc2, vals) =>
        vals match {
          case pos :: elem :: req :: Nil =>
            val position = pos.toInt
            val elemKey = form.keyName(key, "", "", position)
            DelimitedElementComponent(elements(elem), None, elemKey, position, Usage.convertUsage(req), 1) :: acc2
          case _ => throw new IllegalStateException("wrong number of items in list")
        }
      }.toBuffer.reverse

      // compNames must have an entry for every composite id, while rules default to an empty list.
      Composite(key, compNames(key), comps, compRules.getOrElse(key, Nil), 0) :: acc
    }

    // If the same composite id appears in two groups, the one folded later replaces the earlier
    // one in the map.
    list.foldLeft(Map.empty[String, Composite]) { (map, comp) => map + (comp.ident -> comp) }
  }

  // convert loaded maps and lists into segment definitions
  def defineSegments(elemNames: Map[String, String],
                     elements: Map[String, Element],
                     compNames: Map[String, String],
                     composites: Map[String, Composite],
                     segNames: Map[String, String],
                     segRules: Map[String, List[SyntaxRule]],
                     groups: ListOfKeyedLists,
                     form: EdiForm = HIPAAForm
                    ): Map[String, Segment] = {

    val list = groups.foldLeft(List.empty[Segment]) { (acc, pair) =>
      val key = pair._1
      val comps = pair._2.foldLeft(List.empty[SegmentComponent]) { (acc2, vals) =>
        vals match {
          // Rows are position, element or composite id, requirement and repeat count; a
          // requirement of "X" becomes optional instead of going through Usage.convertUsage.
          case pos :: ident :: req :: reps :: Nil =>
            val count = reps.toInt
            val usage = if (req == "X") Usage.OptionalUsage else Usage.convertUsage(req)
            val position = pos.toInt
            val compKey = form.keyName(key, "", "", position)
            // The id is looked up as an element first and only then as a composite, so an id that
            // is in neither throws from composites(ident).
            if (elements.contains(ident))
              DelimitedElementComponent(elements(ident), None, compKey, position, usage, count) :: acc2
            else
              DelimitedCompositeComponent(composites(ident), None, compKey, position, usage, count) :: acc2
          case _ =>
            throw new IllegalStateException("wrong number of items in list")
        }
      }.toBuffer.reverse
      // tag and ident both start as the segment id; createUniqueSegmentIdentifiers later replaces
      // ident with a name-based one.
      Segment(key, key, segNames(key), comps, segRules.getOrElse(key, Nil)) :: acc
    }

    list.foldLeft(Map.empty[String, Segment]) { (map, seg) => map + (seg.tag -> seg) }
  }

  type AreaMap = mutable.Map[String, List[StructureComponent]]

  /**
   * Each row is area, sequence, segment id, requirement, max use, level, loop repeat and loop id.
   * Rows are grouped by area, nested into a ComponentInfo tree by level, then turned into
   * reference, group and LS/LE wrapper components.
   */
  def buildAreas(segments: Map[String, Segment], lines: List[List[String]]): AreaMap = {

    //----------------------------------------------------------------------------------------------------------------
    // Build a partial model of the components in the form.

    // Properties:
    // - nesting level defines depth
    // - max repeat is ">1" if repeatable

    // temporary traversal path element before correlation with actual segments
    case class ComponentInfo(segment: Segment, seq: String, usage: Usage, repeat: Int, loopId: String, loop: List[ComponentInfo])

    // converts a list of components split by area into component info instances
    def convertComponents(rows: List[List[String]]): Map[String, List[ComponentInfo]] = {
      // groupBy keeps each area's rows in their original relative order, which the level-based
      // nesting below depends on.
      rows.groupBy(_.head).map { case (key, list) =>

        def descend(remain: List[List[String]], depth: Int): (List[List[String]], List[ComponentInfo]) = convertInfos(remain, depth, true, Nil)

        // Results are prepended to acc and never reversed, so every list returned is in reverse
        // input order; buildComponents prepends again, which restores input order. Nesting
        // example, starting at depth 0 with rows A (level 1), B (level 2, loop id L), C (level 2),
        // D (level 1): D, a loop built from B holding C and B, and A, all under one wrapper taken
        // from A.
        def convertInfos(remain: List[List[String]], depth: Int, loop: Boolean, acc: List[ComponentInfo]): (List[List[String]], List[ComponentInfo]) = {
          if (remain.isEmpty) (Nil, acc)
          else {
            remain.head match {
              case _ :: seq :: segid :: req :: max :: level :: repeat :: loopid :: Nil =>
                def info(max: String, nested: List[ComponentInfo]): ComponentInfo = {
                  val segment = segments(segid)
                  val usage = Usage.convertUsage(req)
                  // A max of ">1" becomes 0 and any other value is parsed as a number; for example
                  // "5" gives 5.
                  val repeat = if (max == ">1") 0 else max.toInt
                  ComponentInfo(segment, seq, usage, repeat, loopid, nested)
                }

                val at = level.toInt
                // A shallower row ends the current list. A row at the same depth that has a loop
                // id also ends it unless it is the first row of a loop, so a new loop is handed
                // back to the caller as a sibling.
                if (depth > at) (remain, acc)
                else if (!loop && depth == at && loopid != "") (remain, acc)
                else if (depth == at) convertInfos(remain.tail, depth, false, info(max, Nil) :: acc)
                else {
                  // A deeper row starts a loop whose ComponentInfo takes its segment, usage and
                  // loop id from that first deeper row, and that row also appears inside the
                  // nested list.
                  val (rest, nested) = descend(remain, depth + 1)
                  // a nested loop takes its repeat count from the loop repeat column
                  convertInfos(rest, depth, false, info(repeat, nested) :: acc)
                }
              case _ => throw new IllegalArgumentException("wrong number of values")
            }
          }
        }

        // Starting one level above the first row means the whole area is returned wrapped in a
        // single top-level info.
        val depth = list.head(5).toInt - 1

        // The first row decides the shape: without a loop id, the wrapper is removed and its
        // nested list is used; with one, the top-level loop entries are kept so they become
        // groups.
        val comps = convertInfos(list, depth, false, Nil)._2
        if (list.head.size < 8 || list.head(7).isEmpty) {
          (key, comps.head.loop)
        } else {
          (key, comps)
        }
      }
    }

    convertComponents(lines).foldLeft(mutable.Map.empty[String, List[StructureComponent]]) { (acc, pair) =>
      val (key, list) = pair

      def buildComponents(remain: List[ComponentInfo], acc: List[StructureComponent]): List[StructureComponent] = {
        // Infos arrive in reverse order, so prepending each built component to acc gives input
        // order.
        if (remain.isEmpty || remain.head == null) acc
        else {
          remain.head match {
            case ComponentInfo(segment, seq, usage, repeat, loopId, loop) if loop.isEmpty =>
              // Positions pair the area key with the row's sequence value, the same pair that
              // findPosition matches against implementation rows.
              val position = DefinedPosition(key, seq)
              // When LS is reached, acc already holds what follows it in input: first the loop's
              // group, then the LE reference. Those two are replaced by one optional wrapper whose
              // id is the group id without the "_Loop" suffix.
              if (segment.tag == "LS") {
                acc match {
                  case (group: GroupComponent) :: (leref: ReferenceComponent) :: t =>
                    val grpid = group.ident.stripSuffix(groupIdentSuffix)
                    val wrap = LoopWrapperComponent(segment, leref.segment, position, leref.position, Usage.OptionalUsage, grpid, group)
                    buildComponents(remain.tail, wrap :: t)
                  case _ => throw new IllegalStateException("Malformed LS/LE loop")
                }
              } else {
                buildComponents(remain.tail, ReferenceComponent(segment, position, usage, repeat) :: acc)
              }
            case ComponentInfo(segment, seq, usage, repeat, loopId, loop) if loop.nonEmpty =>
              def descend(loop: List[ComponentInfo]): List[StructureComponent] = {
                buildComponents(loop, Nil)
              }

              val comps = descend(loop)
              // A loop whose nested rows produce no components is dropped instead of becoming an
              // empty group.
              if (comps.isEmpty) {
                buildComponents(remain.tail, acc)
              } else {
                // The group id is the loop id plus the suffix, for example "L1" becomes "L1_Loop".
                // The group takes its usage and loop-repeat count from the loop's first row.
                val name = loopId + groupIdentSuffix
                println("creating group " + name)
                buildComponents(remain.tail, GroupComponent(name, usage, repeat, comps, None) :: acc)
              }
          }
        }
      }

      acc + (key -> buildComponents(list, Nil))
    }
  }

  def getSegmentsUsed(file: File): Set[(String, String)] = {
    // Collects (area, position) pairs from B records, fields 2 and 3; main keeps only set detail
    // rows whose area and sequence form such a pair.
    Source.fromInputStream(new FileInputStream(file), "ISO-8859-1").getLines.foldLeft(Set.empty[(String, String)]) { (segs, line) =>
      val split = HipaaTablesConverter.splitValues(line)
      if (split(0) == "B")
        segs + ((split(2), split(3)))
      else
        segs
    }
  }

  /**
   * Plain digits parse directly. "1E9" gives 1000000000, and "1E+10" is capped at Int.MaxValue.
   * "(1E9)-1" evaluates the part inside the parentheses and adds the trailing -1, giving
   * 999999999.
   */
  def convertLength(text: String) = {
    def parseExponential(split: Int, text: String): Int = {
      val offset = if (text.charAt(split + 1) == '+') split + 2 else split + 1

      val value: Long = text.substring(0, split).toInt

      val exponent: Long = text.substring(offset).toInt

      def eval(value: Long, exponent: Long): Int = {
        val result = value * math.pow(10, exponent)
        if (result > Int.MaxValue) {
          Int.MaxValue
        } else {
          result.toInt
        }
      }

      eval(value, exponent)
    }

    val split = text.indexOf("E")
    if (split < 0) {
      text.toInt
    } else {
      if (text.startsWith("(")) {
        val end = text.indexOf(")")
        // split counts from the start of the full text, so one is subtracted to find the E inside
        // the substring without the opening parenthesis.
        val base = parseExponential(split - 1, text.substring(1, end))
        val adjust = text.substring(end + 1)
        if (adjust.isEmpty) {
          base
        } else {
          base + adjust.toInt
        }
      } else {
        parseExponential(split, text)
      }
    }
  }

  def createUniqueSegmentIdentifiers(areas: AreaMap): Unit = {

    // collect the references to each distinct segment, grouped by segment tag
    def buildRefs(comps: List[StructureComponent], acc: Map[String, Map[Segment, ReferenceComponent]]): Map[String, Map[Segment, ReferenceComponent]] = {

      def buildGroup(group: GroupComponent): Map[String, Map[Segment, ReferenceComponent]] = {
        buildRefs(group.components, acc)
      }

      if (comps.isEmpty)
        acc
      else {
        val nacc = comps.head match {
          case ref: ReferenceComponent =>
            val tag = ref.segment.tag
            acc.get(tag) match {
              case Some(map1) =>
                map1.get(ref.segment) match {
                  case Some(existing) =>
                    ref.segment = existing.segment
                    acc
                  case None => acc + (tag -> (map1 + (ref.segment -> ref)))
                }
              case None => acc + (tag -> Map(ref.segment -> ref))
            }
          case wrap: LoopWrapperComponent => buildGroup(wrap.wrapped)
          case group: GroupComponent => buildGroup(group)
        }
        buildRefs(comps.tail, nacc)
      }
    }

    val refs = areas.foldLeft(Map.empty[String, Map[Segment, ReferenceComponent]]) { (acc, pair) =>
      buildRefs(pair._2, acc)
    }
    var nameCounts = Map.empty[String, Int]
    // Within each tag, distinct segments are taken in order of their first reference's position.
    // The first one gets tag_Name and later ones get a count suffix; for example, two distinct N1
    // segments named "party name" become N1_PartyName and N1_PartyName1.
    refs.foreach { pair =>
      val tagRefs = pair._2
      val orderedTagRefs = tagRefs.toSeq.sortBy(pair => pair._2.position)
      orderedTagRefs.foreach { pair =>
        val seg = pair._1
        val baseid = seg.tag + "_" + HipaaTablesConverter.convertName(seg.name)
        val count = nameCounts.getOrElse(baseid, 0)
        // This changes ident on the shared Segment instance, which every reference pointed at it
        // by buildRefs also uses.
        seg.ident = if (count == 0) baseid else baseid + count
        if (count > 0) {
          println("Created multiple-use segment " + seg.ident)
        }
        nameCounts = nameCounts + (baseid -> (count + 1))
      }
    }
  }

  def createVariantSegments(areas: AreaMap): Unit = {
    // Conflicts are found separately for each list of components, meaning each area and,
    // recursively, each group's contents. A group's lead reference counts at its parent's level. A
    // tag used by more than one distinct segment at the same level needs a distinguishing element.
    def buildVariants(comps: List[StructureComponent]): Unit = {

      def addReference(ref: ReferenceComponent, acc: Map[String, Set[Segment]]): Map[String, Set[Segment]] = {
        val tag = ref.segment.tag
        val set = acc.getOrElse(tag, Set.empty[Segment]) + ref.segment
        acc + (tag -> set)
      }

      def buildGroup(group: GroupComponent, acc: Map[String, Set[Segment]]): Map[String, Set[Segment]] = {
        buildVariants(group.components)
        group.leadRef match {
          case Some(ref) => addReference(ref, acc)
          case None => acc
        }
      }

      val conflicts = comps.foldLeft(Map.empty[String, Set[Segment]]) { (acc, comp) =>
        comp match {
          case ref: ReferenceComponent => addReference(ref, acc)
          case group: GroupComponent => buildGroup(group, acc)
          case _ => acc
        }
      }
      conflicts.filter(pair => pair._2.size > 1).foreach { pair =>
        val (tag, segments) = pair
        println("Creating " + segments.size + " variants for " + tag)

        // Walks component index upward from 0 until, at some index, every variant's component is
        // mandatory and its first element has a non-empty code set disjoint from all the others.
        // If a variant has no component at the current index, it throws.
        def splitVariants(index: Int, variants: List[Segment]): Unit = {
          val comps = variants.map { s =>
            if (index >= s.components.size) {
              throw new IllegalStateException("No distinguisher found for " + variants.size + " variants")
            }
            s.components(index)
          }

          def tryNext(): Unit = splitVariants(index + 1, variants)

          if (!comps.forall(_.usage == Usage.MandatoryUsage)) {
            tryNext()
          } else {
            // A composite is represented by its first component, following nested composites down
            // to the first element.
            def firstElementComponent(comp: SegmentComponent): DelimitedElementComponent = {
              comp match {
                case c: DelimitedElementComponent => c
                case c: BaseCompositeComponent => firstElementComponent(c.composite.components.head)
                case _ => throw new IllegalStateException("Unknown type for component " + comp.name)
              }
            }

            val elcomps = variants.map(s => firstElementComponent(s.components(index)))

            val codeSets = elcomps.map(comp => comp.element.codeSet.keySet)

            def allUnique: Boolean = {
              def unique(head: Set[String], tail: List[Set[String]]): Boolean = {
                // Checks each code set against every set after it, so any shared code between two
                // variants rejects this index.
                tail.forall(x => x.intersect(head).isEmpty) && (tail.isEmpty || unique(tail.head, tail.tail))
              }
              unique(codeSets.head, codeSets.tail)
            }

            if (codeSets.size > 1 && codeSets.forall(_.nonEmpty) && allUnique) {
              println("Selected element " + elcomps.head.element.ident + " at " + index + " as variant distinguisher")
              // The chosen element components are flagged as variant, and after the search every
              // conflicting segment is flagged too.
              elcomps.foreach(_.variant = true)

              val varPairs = variants.zip(codeSets)
              val groups = varPairs.groupBy(pair => pair._2)
              groups.foreach { group =>
                val segs = group._2.map(pair => pair._1)
                if (segs.size > 1)
                  splitVariants(index + 1, segs)
              }
            } else {
              tryNext()
            }
          }
        }

        splitVariants(0, segments.toList)
        segments.foreach(s => s.variant = true)
      }
    }

    areas.foreach { pair =>
      buildVariants(pair._2)
    }
  }

  def processImplementationData(detail: File, text: File, areas: AreaMap): Unit = {

    // Identifies one element occurrence from an E record: area, position, component number,
    // composite, subcomponent number and element.
    case class ElementKey(area: String, position: String, component: String, composite: String, subcomp: String, element: String)

    // Field 4 holds the segment id, and ST and SE rows are left out of the text and code-set
    // passes.
    def checkEnvelope(fields: List[String]): Boolean = fields(4) == setHeader || fields(4) == setTrailer

    // convert usage code, keeping the default for other codes
    def convertUsage(code: String, dflt: Usage): Usage = {
      // For example "8" gives UnusedUsage, while "4" or an empty code returns dflt unchanged.
      code match {
        case "1" | "5" => Usage.MandatoryUsage
        case "2" | "3" => Usage.OptionalUsage
        case "8" => Usage.UnusedUsage
        case _ => dflt // keep existing
      }
    }

    // Finds the reference at an area and slot by descending into groups and wrappers. Once a group
    // or wrapper is entered, the siblings after it are not searched. Slots are compared as
    // strings, so ordering needs equal-width slots: "0200" < "1000", but "200" > "1000". A slot
    // that belongs to an LS or LE segment gives None, and an unknown area throws from
    // areas(tabkey).
    def findPosition(tabkey: String, position: String, areas: AreaMap): Option[ReferenceComponent] = {

      def scanPosition(comps: List[StructureComponent]): Option[ReferenceComponent] = {
        comps match {
          case (component: ReferenceComponent) :: t =>
            if (component.position.slot == position)
              Some(component)
            else
              scanPosition(t)
          case (component: LoopWrapperComponent) :: t =>
            if (component.position.slot == position || component.endPosition.slot == position)
              None
            else if (component.endPosition.slot >= position)
              scanPosition(component.wrapped.components)
            else
              scanPosition(t)
          case (component: GroupComponent) :: t =>
            // A group is skipped when the sibling after it already starts at or before the target
            // slot, so the target must lie past the group.
            if (t.nonEmpty && t.head.position.slot <= position)
              scanPosition(t) // group not relevant
            else
              scanPosition(component.components)
          case _ => None
        }
      }

      scanPosition(areas(tabkey))
    }

    // Copies the element and its component and keeps only the codes present both in the element
    // and in codes; for example {A, B, C} with {B, D} gives {B}.
    def attachCodeSet(comp: DelimitedElementComponent, codes: Set[String]): DelimitedElementComponent = {
      val elem = comp.element.copy()
      elem.codeSet = elem.codeSet.filter { pair => codes.contains(pair._1) }
      val copy = comp.copy()
      copy.element = elem
      copy
    }

    // Marks an element or composite unused on copies. Elements lose their code sets, and
    // composites apply this recursively to each subcomponent.
    def makeUnused(comp: SegmentComponent): SegmentComponent = {
      comp match {
        case ec: DelimitedElementComponent =>
          val eccopy = ec.copy()
          eccopy.usage = Usage.UnusedUsage
          val elcopy = eccopy.element.copy()
          elcopy.codeSet = Map()
          eccopy.element = elcopy
          eccopy
        case cc: DelimitedCompositeComponent =>
          val cccopy = cc.copy()
          cccopy.usage = Usage.UnusedUsage
          val cpcopy = cccopy.composite.copy()
          cpcopy.components = cpcopy.components.map(makeUnused(_))
          cccopy.composite = cpcopy
          cccopy
        case _ =>
          throw new IllegalStateException("Unknown segment component " + comp.getClass.getName)
      }
    }

    // join continuation lines to the preceding quoted line
    val textSource = Source.fromInputStream(new FileInputStream(text), "ISO-8859-1")
    // A line that doesn't start with a quote is joined, with no separator, to the line before it.
    // If the first line doesn't start with a quote, acc.head is called on an empty list and
    // throws.
    val lines = textSource.getLines.foldLeft(List.empty[String]) { (acc, line) =>
      if (line.startsWith("\""))
        line :: acc
      else
        (acc.head + line) :: acc.tail
    }.reverse
    textSource.close()
    // The reference that C and D text rows change; B rows and adjustCurrent move it.
    var curref: ReferenceComponent = null

    def adjustCurrent(area: String, slot: String): Unit = {
      // A new copy of the segment is attached only when the area or slot differs from the current
      // reference, so consecutive rows for one position edit the same copy.
      if (curref == null || curref.position.area != area || curref.position.slot != slot) {
        for (r <- findPosition(area, slot, areas)) {
          curref = r
          r.segment = r.segment.copy()
        }
      }
      if (curref == null) throw new IllegalStateException("position " + area + ":" + slot + " not found")
    }

    for (line <- lines) {
      // A doubled quote that follows something other than a comma becomes an apostrophe, so that
      // it doesn't end the value. For example "5"" pipe" becomes "5' pipe", while an empty value
      // written as ,"" is left as it is.
      val split = HipaaTablesConverter.splitValues(line.replaceAll("([^,])\"\"", "$1\'"))

      if (!checkEnvelope(split)) {
        // B rows with "A" in field 13 rename the segment at that position to field 14, on a copy
        // attached only to that reference.
        if (split(0) == "B" && split(13) == "A") {
          for (r <- findPosition(split(2), split(3), areas)) {
            curref = r
            val segcpy = r.segment.copy()
            segcpy.name = split(14)
            r.segment = segcpy
          }
        } else if (split(0) == "C" && split(13) == "F") {
          adjustCurrent(split(2), split(3))
          // Field 5 is a 1-based component number, so 1 addresses components(0).
          val index = split(5).toInt - 1
          val comp = curref.segment.components(index).copy()
          comp.name = Some(split(14))
          curref.segment.components(index) = comp
        } else if (split(0) == "D" && split(13) == "F") {
          adjustCurrent(split(2), split(3))
          val index = split(5).toInt - 1
          curref.segment.components(index) match {
            case c: DelimitedCompositeComponent =>
              val comp = c.copy()
              val composite = comp.composite.copy()
              comp.composite = composite
              val subind = split(7).toInt - 1
              // The composite and its component buffer are cloned, so renaming a subcomponent here
              // doesn't change the composite as seen by other segments.
              val comps = composite.components.clone()
              composite.components = comps
              val subcomp = comps(subind).copy()
              comps(subind) = subcomp
              subcomp.name = Some(split(14))
              curref.segment.components(index) = comp
            case _ =>
              throw new IllegalStateException("Component "+index+" of "+curref.segment.ident+" is not a composite")
          }
        }
      }
    }

    // collect the code values for each element key
    val codeSource = Source.fromInputStream(new FileInputStream(detail), "ISO-8859-1")
    // Gathers every code value, field 9, of E rows under its element key; duplicate values
    // collapse because they go into a Set.
    val codes = codeSource.getLines.foldLeft(Map.empty[ElementKey, Set[String]]) { (acc, line) =>
      val split = HipaaTablesConverter.splitValues(line)
      if (!checkEnvelope(split)) {
        split(0) match {
          case "E" =>
            val key = ElementKey(split(2), split(3), split(5), split(6), split(7), split(8))
            val set = acc.getOrElse(key, Set()) + split(9)
            acc + (key -> set)
          case _ => acc
        }
      } else acc
    }

    codeSource.close()

    // change the component usages
    val usageSource = Source.fromInputStream(new FileInputStream(detail), "ISO-8859-1")
    // Second pass over the details file, which applies usage from field 12 to references on B rows
    // and to segment components on C rows.
    usageSource.getLines.foreach { line =>
      val split = HipaaTablesConverter.splitValues(line)
      if (split(4) != setTrailer) {
        split(0) match {
          case "B" =>
            for (r <- findPosition(split(2), split(3), areas))
              r.usage = convertUsage(split(12), r.usage)
          case "C" =>
            for (ref <- findPosition(split(2), split(3), areas)) {
              val number = split(5).toInt - 1
              // A segment already marked copied is edited in place; otherwise it is copied, with
              // the area and position joined as the argument.
              val seg = if (ref.segment.copied) ref.segment else ref.segment.copy(split(2) + split(3))
              val comp = seg.components(number).copy()
              // An ST element coded "5" keeps the usage it already had instead of being made
              // mandatory.
              val isSetHeaderElementRequired = (split(4) == setHeader && split(12) == "5")
              if (!isSetHeaderElementRequired) {
                comp.usage = convertUsage(split(12), comp.usage)
              }
              // Components that end up unused are replaced by makeUnused copies, which also
              // empties their code sets.
              seg.components(number) = if (comp.usage == Usage.UnusedUsage) makeUnused(comp) else comp
              ref.segment = seg
            }
          case "D" =>
            // ignore
          case _ =>
            // ignore
        }
      }
    }
    usageSource.close()

    // Runs after the usage pass, so an element already made unused has an empty code set, and
    // filtering leaves it empty.
    codes.foreach { pair =>
      val (key, values) = pair

      findPosition(key.area, key.position, areas) match {
        case Some(ref) =>
          val number = key.component.toInt
          val baseSeg = ref.segment
          // An uncopied segment is copied and given a cloned component buffer before the element
          // is replaced, so the change reaches only this reference.
          val (seg, comps) = if (baseSeg.copied) (baseSeg, baseSeg.components) else (baseSeg.copy(), baseSeg.components.clone())
          ref.segment = seg
          seg.components = comps

          val basecomp = comps(number - 1)
          comps(number - 1) = basecomp match {
            case element: DelimitedElementComponent =>
              attachCodeSet(element, values)
            case c: DelimitedCompositeComponent =>
              val copy = c.copy()
              val composite = c.composite.copy()
              // For a composite, the subcomponent number from the key (1-based) picks which
              // element inside it receives the code set.
              val number = key.subcomp.toInt - 1
              val buffer = composite.components.clone()
              composite.components = buffer
              copy.composite = composite
              buffer(number) match {
                case ec: DelimitedElementComponent =>
                  buffer(number) = attachCodeSet(ec, values)
                case _ =>
                  throw new IllegalStateException("Found non-element component in composite at " + key.area + ":" + key.position + " " + number)
              }
              copy
            case _ => throw new IllegalStateException("Unknown segment component at " + number + " of segment " + ref.segment.ident)
          }

        case None =>
          // Any code set whose position can't be found stops the conversion.
          throw new IllegalArgumentException("No position matched " + key.area + ":" + key.position + " for codeset")
      }

    }
  }

  def convertHlSegmentUsage(areas: AreaMap): Unit = {
    // Gives every HL reference at any depth IgnoredUsage, including those in groups and inside the
    // groups wrapped by LS/LE wrappers.
    def scanComponents(comps: List[StructureComponent]): Unit = {
      if (comps.isEmpty) Nil
      else {
        comps.head match {
          case gc: GroupComponent => scanComponents(gc.components)
          case lw: LoopWrapperComponent => scanComponents(lw.wrapped.components)
          case rc: ReferenceComponent =>
            if (rc.segment.tag == "HL")
              rc.usage = Usage.IgnoredUsage
          case _ => throw new IllegalStateException("Invalid component type")
        }
        scanComponents(comps.tail)
      }
    }

    areas.foreach { pair => scanComponents(pair._2) }
  }

  def buildNestings(nestings: File, areas: AreaMap): Unit = {
    // Each line is target area, source area, usage flag, count and an optional "A". The source
    // area's components are copied with usage optional for "0" and mandatory otherwise. Groups and
    // references also get the count, and groups get the source area as areaRef. Lines run in file
    // order, so a later line copies an area as extended by earlier lines.
    val lines = Source.fromFile(nestings, "ISO-8859-1").getLines.filter(_.length > 0).map(splitValues)
    for (line <- lines) {
      val comps = areas(line(1)).map { c =>
        val count = line(3).toInt
        val area = Some(line(1))
        val usage = if (line(2) == "0") Usage.OptionalUsage else Usage.MandatoryUsage
        c.copy() match {
          case c: GroupComponent =>
            c.usage = usage
            c.count = count
            c.areaRef = area
            c
          case c: LoopWrapperComponent =>
            c.usage = usage
            c
          case c: ReferenceComponent =>
            c.usage = usage
            c.count = count
            c
          case _ => throw new IllegalStateException("Invalid component type")
        }
      }

      // With "A", the copies are added at the end of the target area's top-level list; otherwise
      // the target area must be a single group, and they are added to that group's components.
      if (line.length > 4 && line(4) == "A") {
        areas(line(0)) = areas(line(0)) ::: comps
      } else {
        areas(line(0)) match {
          case agc :: Nil =>
            agc match {
              case gc: GroupComponent =>
                gc.components = gc.components ::: comps
              case _ =>
                throw new IllegalStateException("Append target area " + line(0) + " does not consist of a single group")
            }
          case _ =>
            throw new IllegalStateException("Append target area " + line(0) + " does not consist of a single group")
        }
      }
    }
  }

  /**
   * Keeps runs of letters and digits, uppercases the first character of each run and joins them.
   * For example "party name" gives "PartyName" and "e-mail ID" gives "EMailID"; characters after
   * the first keep their case.
   */
  def convertName(name: String): String = {
    val buffer = StringBuilder.newBuilder

    def idChar(c: Char): Boolean = c.isDigit || c.isLetter

    def convertWords(name: String): Unit = {
      val (_, trim) = name.span(!idChar(_))
      val (word, rest) = trim.span(idChar(_))
      if (word.nonEmpty) {
        val f = word.head
        buffer.append(if (f.isLower) f.toUpper else f)
        buffer.append(word.tail)
        convertWords(rest)
      }
    }

    convertWords(name)
    buffer.toString()
  }

  def writeSchema(schema: EdiSchema, name: String, imports: Array[String], outdir: File, hipaa: Boolean = true) = {
    // Writes name + ".esl" as UTF-8 in outdir, passing the hipaa flag on to YamlWriterForX12.
    val file = new File(outdir, name + yamlExtension)
    val writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")
    YamlWriterForX12.write(schema, imports, writer, hipaa)
    writer.close()
  }

  def verifySchema(baseSchema: EdiSchema, name: String, outdir: File, yamlrdr: YamlReader): Unit = {
    val reader = new InputStreamReader(new FileInputStream(new File(outdir, name + yamlExtension)), "UTF-8")
    // The loaded result is discarded; this only checks that the file parses. The search path is
    // the directory three levels above outdir, so outdir needs at least three ancestor
    // directories.
    try yamlrdr.loadYaml(reader, outdir.getParentFile.getParentFile.getParentFile.getAbsolutePath :: Nil)
    finally reader.close()
  }

  /** Empties and removes the version directories of an existing output directory, or creates it. */
  def clearOutput(yamldir: File): Unit = {
    // Only subdirectories are cleared, one level deep. Files directly in yamldir are left and are
    // overwritten later, and the results of the deletions are not checked.
    if (yamldir.exists()) {
      yamldir.listFiles().foreach { version =>
        if (version.exists && version.isDirectory) {
          version.listFiles.foreach(f => f.delete())
          version.delete()
        }
      }
    } else {
      yamldir.mkdirs()
    }
  }

  /** Element definitions from the element details file of dir, with their names and code sets. */
  def defineElements(dir: File, elemNames: Map[String, String], codeSets: Map[String, CodeSet]): Map[String, Element] = {
    val elemList = foldInput(fileInput(dir, elementDetailsName), List.empty[Element]) { (acc, detail) =>
      detail match {
        case number :: _type :: min :: max :: Nil =>
          // An empty type defaults to "AN". Minimum and maximum lengths go through convertLength,
          // so exponent notation is accepted, and an element with no name entry throws.
          val usetyp = if (_type.isEmpty) "AN" else _type.trim
          val typ: TypeFormat = X12Constants.buildType(usetyp, convertLength(min), convertLength((max)))
          Element(number, elemNames(number), typ, codeSets.getOrElse(number, Map.empty[String, String])) :: acc
        case _ =>
          throw new IllegalArgumentException("wrong number of values in file")
      }
    }
    elemList.foldLeft(Map.empty[String, Element]) { (defs, e) => defs + (e.ident -> e) }
  }

  /** Set headers of dir: the name and functional group of each set number. */
  def setHeaders(dir: File): Map[String, (String, String)] = {
    foldInput(fileInput(dir, transHeadersName), Map.empty[String, (String, String)]) { (acc, detail) =>
      detail match {
        // Each line must be number, name and functional group.
        case number :: name :: group :: Nil =>
          acc + (number -> (name, group))
        case _ =>
          throw new IllegalArgumentException("wrong number of values in file")
      }
    }
  }

  def main(args: Array[String]): Unit = {
    // Arguments are the input base directory, the output directory and an optional version
    // directory name that limits processing to that one directory.
    val basedir = new File(args(0))
    println(basedir.getAbsolutePath)
    val yamldir = new File(args(1))
    clearOutput(yamldir)
    val yamlrdr = new YamlReader(X12FormConverter)

    // versions.txt gets a "Version name:" line for each version, then the processed set
    // identifiers separated by spaces, then a blank line.
    val versionWriter = new FileWriter(new File(yamldir, "versions.txt"))

    val filesToProcess = {
      val specificVersion = if (args.length > 2) args(2) else ""
      if (specificVersion.isEmpty) {
        basedir.listFiles()
      } else {
        basedir.listFiles().filter { f => f.getName() == specificVersion }
      }
    }

    for (version <- filesToProcess) {
      println("Processing " + version.getName)
      val schemaVersion = EdiSchemaVersion(HIPAAForm, version.getName)
      versionWriter.write("Version " + version.getName + ":\n")
      for (transet <- version.listFiles) {
        val (segRules, compRules, codeSets) = parseFreeform(fileInput(transet, freeFormName))
        val elemNames = nameMap(fileInput(transet, elementHeadersName))
        val elemDefs = defineElements(transet, elemNames, codeSets)

        val compNames = nameMap(fileInput(transet, compositeHeadersName))
        // Composite detail rows need all 4 values; segment rows may leave out the repeat count,
        // which defaults to "1", and set rows may leave out the last value, which defaults to
        // empty.
        val compGroups = gatherGroups(compositeDetailsName, fileInput(transet, compositeDetailsName), 4, None)
        val compDefs = defineComposites(elemNames, elemDefs, compNames, compGroups, compRules)

        val segNames = nameMap(fileInput(transet, segmentHeadersName))
        val segGroups = gatherGroups(segmentDetailsName, fileInput(transet, segmentDetailsName), 5, Some("1"))
        val segRulesFixed = if (transet.getName.contains("837") && version.getName.contains("005010")) {
          // add DTP and DMG syntax rules missing from the source data
          segRules + ("DTP" -> List(SyntaxRule("D", List(2, 3)))) +
            ("DMG" -> List(SyntaxRule("D", List(1, 2))))
        } else {
          segRules
        }
        val segDefs = defineSegments(elemNames, elemDefs, compNames, compDefs, segNames, segRulesFixed, segGroups)

        val setHeads = setHeaders(transet)
        // Each transaction-set directory must define exactly one set; its name and functional
        // group are used for the structure.
        if (setHeads.size != 1) throw new IllegalStateException("Found " + setHeads.size + " transaction set headers, expected 1")
        val (setName, funcGroup) = setHeads.head._2

        val setGroups = gatherGroups(transDetailsName, fileInput(transet, transDetailsName), 9, Some(""))
        if (setGroups.size != 1) throw new IllegalStateException("Found " + setGroups.size + " transaction set details, expected 1")

        // The set id is the leading digits of the header number; for example "123AB" gives "123".
        val setid = setHeads.head._1.takeWhile(_.isDigit)

        val implfile = new File(transet, implementationDetailsName)
        val usedsegs = getSegmentsUsed(implfile)

        // exclude the ST segment from the area
        val useGroups = setGroups.head._2.filter(l => usedsegs.contains((l(0), l(1))) && l(2) != "ST")
        // The area map built here is changed in place by every call below, and their order
        // matters. Identifiers are made after implementation data because renames change segment
        // names. Variants come last, after nesting copies are in place and implementation data has
        // set mandatory usages and code sets.
        val areas = buildAreas(segDefs, useGroups)
        val textfile = new File(transet, implementationTextName)
        processImplementationData(implfile, textfile, areas)
        createUniqueSegmentIdentifiers(areas)
        convertHlSegmentUsage(areas)
        val nestFile = new File(transet, nestingName)
        if (nestFile.exists()) {
          buildNestings(nestFile, areas)
        }
        createVariantSegments(areas)
        val outdir = new File(yamldir, version.getName)
        outdir.mkdirs()
        val structure = Structure(setid, setName, Some(funcGroup), areas.toMap)
        val finstruct = structure.build(schemaVersion)
        // Segments with an empty ident are left out, and the TreeMap keeps the written segments
        // sorted by ident.
        val segmap = finstruct.segmentsUsed.foldLeft(TreeMap.empty[String, com.garletia.flatfile.schema.model.Segment]) { (acc, seg) =>
          if (seg.ident.isEmpty)
            acc
          else
            acc + (seg.ident -> seg)
        }
        val schema = EdiSchema(schemaVersion, Map(), Map(), segmap, Map(structure.ident -> finstruct))
        writeSchema(schema, transet.getName, Array(), outdir)
        println("Wrote transaction set " + structure.ident)
        versionWriter.write(structure.ident + ' ')
        verifySchema(schema, transet.getName, outdir, yamlrdr)
      }
      versionWriter.write("\n\n")
    }
    versionWriter.close()
  }
}

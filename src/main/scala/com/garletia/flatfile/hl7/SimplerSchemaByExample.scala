/*
 * Loads a YAML HL7 schema that must hold exactly one structure, parses each example message
 * against it and merges every example's data into one map of the keys that occurred. That merged
 * map prunes a mutable copy of the structure's first area. Groups and segment references with no
 * data are dropped, and segment components with no data become unused placeholders, with trailing
 * ones removed. Equal segment and composite definitions are then shared, and distinct ones with a
 * repeated tag or ident get numbered suffixes. The model is then rebuilt as an immutable schema,
 * with only the used types kept, and written as YAML.
 */
package com.garletia.flatfile.hl7

import com.garletia.flatfile.lexical.EdiConstants
import com.garletia.flatfile.schema.SchemaJavaDefs
import com.garletia.flatfile.schema.SchemaJavaValues
import com.garletia.flatfile.schema.hl7generic.VariesFormat
import com.garletia.flatfile.schema.hl7.HL7Identity.HL7IdentityInformation
import com.garletia.flatfile.schema.hl7.{HL7FormConverter, HL7ParserConfig, HL7SchemaDefs, HL7SchemaParser}
import com.garletia.flatfile.schema.hl7tools.{DefaultHL7EnvelopeHandler, DocumentTestHL7}
import com.garletia.flatfile.schema.model.Usage.UnusedUsage
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.model.mutable.{ConvertToMutable, DelimitedCompositeComponent, DelimitedElementComponent, GroupComponent, ReferenceComponent, Composite => MComposite, Element => MElement, Segment => MSegment, SegmentComponent, StructureComponent}
import com.garletia.flatfile.schema.yaml.{YamlReader, YamlWriter}

import java.io.{File, FileWriter, InputStreamReader}
import java.util
import java.util.regex.Pattern
import scala.collection.JavaConverters._
import scala.collection.immutable.TreeMap
import scala.collection.mutable.Buffer
import scala.util.Failure
import scala.util.Success

object SimplerSchemaByExample extends SchemaJavaDefs {

  /**
   * Merges map1 into map2 in place and returns map2. Nested maps merge recursively under the same
   * key, and a map is created in map2 if the key is absent. Scalars are added only when the key is
   * new, so the earliest example's value stays. For example, merging {PID: {PID.03: x}} into {}
   * gives {PID: {PID.03: x}}.
   */
  def mergeMaps(map1: ValueMap, map2: ValueMap): ValueMap = {
    for (key <- map1.keySet().asScala.toList) {
      // Assumes any existing value in map2 under this key is a map, because the cast is unchecked.
      def forceMerge(m: ValueMap): ValueMap = {
        if (!map2.containsKey(key)) {
          map2.put(key, new util.HashMap[String, Object]())
        }
        mergeMaps(m, map2.get(key).asInstanceOf[ValueMap])
      }

      map1.get(key) match {
      // The element type is erased, so this matches any collection. Repeated data is flattened by
      // merging all of its maps into one map, so every repetition contributes its keys.
      case l : java.util.Collection[ValueMap] =>
        val flat = new util.HashMap[String, Object]
        l.asScala.foreach({
          case m : ValueMap => mergeMaps(m, flat)
          // A collection holding anything but maps aborts the merge with an IllegalStateException.
          case _ => throw new IllegalStateException("list value can only be merged with map")
        })
        forceMerge(flat)
      case m : ValueMap =>
        forceMerge(m)
      case other =>
        if (!map2.containsKey(key)) {
          map2.put(key, other)
        }
      }
    }
    map2
  }

  /**
   * Placeholder element given to components that no example filled. It keeps their slots so the
   * positions of later components stay the same.
   */
  val variesElement = new MElement("varies", "varies", new VariesFormat(0,0), Map())

  // replaces components without data by unused placeholders and drops the trailing ones; returns the count kept
  private def modifySegment(data: ValueMap, comps: Buffer[SegmentComponent]): Int = {
    // keep is the 1-based position of the last present component, and count is the current
    // position.
    var keep: Int = 0
    var count: Int = 0
    for (comp <- comps) {
      count += 1
      val present : Boolean = comp match {
        case dce: DelimitedElementComponent =>
          data.containsKey(dce.key)
        case dcc: DelimitedCompositeComponent =>
          val ccomps = dcc.composite.components
          // A composite's values are nested under the composite's own key.
          data.containsKey(dcc.key) && (modifySegment(data.get(dcc.key).asInstanceOf[ValueMap], ccomps) > 0)
      }
      println("present is " + present + " for component " + comp.key)
      if (present) {
        keep = count
      } else {
        // count has already been incremented, so count - 1 is this component's index. The name,
        // key and position are kept.
        comps(count - 1) = DelimitedElementComponent(variesElement, comp.name, comp.key,
          comp.position, UnusedUsage, 0)
      }
    }
    // Drops everything after the last present component. For example, with A, B and C where only A
    // has data, keep is 1 and count is 3, so two entries are removed and only A is left.
    comps.remove(keep, count - keep)
    keep
  }

  private def modifyStructure(data: ValueMap, comps: List[StructureComponent]) : List[StructureComponent] = {
    for (comp <- comps) {
      comp match {
      case gc: GroupComponent =>
        // optKey.get requires every group and reference in the structure to carry a key.
        val key = gc.optKey.get
        if (data.containsKey(key)) {
          // Recursion uses the group's nested data, and the group's list is replaced by the
          // filtered result.
          gc.components = modifyStructure(data.get(key).asInstanceOf[ValueMap], gc.components)
        } else {
          gc.usage = UnusedUsage
        }

      case rc: ReferenceComponent =>
        val key = rc.optKey.get
        if (data.containsKey(key)) {
          // Prunes the referenced segment's component buffer in place. The reference itself stays
          // in the list.
          modifySegment(data.get(key).asInstanceOf[ValueMap], rc.segment.components)
        } else {
          rc.usage = UnusedUsage
          println("Set reference to segment " + rc.segment.ident + " unused at postion " + rc.position)
        }
      }
    }
    // Filtering runs after the loop so that the unused marks set above decide which components are
    // left out.
    val filtered = comps.filter(_.usage != UnusedUsage)
    println("Filtered list is " + filtered.map(_.position))
    filtered
  }

  /**
   * First collects, for each composite ident, a map from each distinct composite to the first
   * component that used it. A later component whose composite is equal to one already collected is
   * pointed at the collected instance. Then, per ident, the first distinct composite keeps the
   * ident and the others get _1, _2 and so on.
   */
  private def createUniqueCompositeIdentifiers(comps: List[StructureComponent]) : Unit = {
    @scala.annotation.tailrec
    def buildr(comps: List[SegmentComponent],
               acc: Map[String, Map[MComposite, DelimitedCompositeComponent]]):
    Map[String, Map[MComposite, DelimitedCompositeComponent]] = {
      comps match {
        case head :: tail =>
          head match {
            case dc: DelimitedCompositeComponent =>
              val ident = dc.composite.ident
              val nacc = acc.get(ident).map({
                map1 =>
                  map1.get(dc.composite).map({
                    comp =>
                      // Redirects this component to the earlier equal composite so that both share
                      // one definition.
                      dc.composite = comp.composite
                      acc
                  }) getOrElse {
                    acc + (ident -> (map1 + (dc.composite -> dc)))
                  }
              }).getOrElse({
                acc + (ident -> Map((dc.composite -> dc)))
              })
              // composites within the composite (subcomponents) are named apart the same way
              buildr(dc.composite.components.toList ++ tail, nacc)

            case _: DelimitedElementComponent =>
              buildr(tail, acc)

            case _ =>
              acc
          }

        case _ =>
          acc
      }
    }

    // Not tail-recursive, because it calls back into structr for the group's contents.
    def groupr(group: GroupComponent, acc: Map[String, Map[MComposite, DelimitedCompositeComponent]]):
    Map[String, Map[MComposite, DelimitedCompositeComponent]] = structr(group.components, acc)

    @scala.annotation.tailrec
    def structr(comps: List[StructureComponent],
                acc: Map[String, Map[MComposite, DelimitedCompositeComponent]]):
    Map[String, Map[MComposite, DelimitedCompositeComponent]] = {
      comps match {
        case head :: tail =>
          head match {
            case sref: ReferenceComponent =>
              structr(tail, buildr(sref.segment.components.toList, acc))

            case sgrp: GroupComponent =>
              structr(tail, groupr(sgrp, acc))
          }

        case _ =>
          acc
      }
    }

    val refs : Map[String, Map[MComposite, DelimitedCompositeComponent]] = structr(comps, Map())
    var nameCounts : Map[String, Int] = Map()
    // refs and tagRefs are plain immutable maps, so their iteration order, not document order,
    // decides which definition keeps the unsuffixed ident. For example, two distinct CE composites
    // become CE and CE_1.
    refs foreach {
      case (_, tagRefs) =>
        tagRefs foreach {
          case (composite, _) =>
            val baseId = composite.ident
            val count = nameCounts.getOrElse(baseId, 0)
            composite.ident = if (count == 0) baseId else baseId + "_" + count
            if (count > 0) {
              println("Created multiple-use composite " + composite.ident)
            }
            nameCounts = nameCounts + (baseId -> (count + 1))
        }
    }
  }

  /**
   * Does the same sharing and numbering as for composites, but groups segments by tag and sets
   * ident from tag. Equal segments share one instance, and distinct segments with the tag ZX1
   * become ZX1 and ZX1_1.
   */
  private def createUniqueSegmentIdentifiers(comps: List[StructureComponent]) : Unit = {
    def buildGroup(group: GroupComponent, acc: Map[String, Map[MSegment, ReferenceComponent]]):
    Map[String, Map[MSegment, ReferenceComponent]] = buildr(group.components, acc)

    @scala.annotation.tailrec
    def buildr(comps: List[StructureComponent], acc: Map[String, Map[MSegment, ReferenceComponent]]): Map[String, Map[MSegment, ReferenceComponent]] = {
      comps match {
        case h :: t =>
          h match {
            case sref: ReferenceComponent =>
              val tag = sref.segment.tag
              val nacc = acc.get(tag).map({
                map1 =>
                  map1.get(sref.segment).map({
                    ref =>
                      // Points the reference at the segment collected earlier, so that later
                      // renaming applies to the shared instance.
                      sref.segment = ref.segment
                      acc
                  }) getOrElse {
                    acc + (tag -> (map1 + (sref.segment -> sref)))
                  }
              }).getOrElse({
                acc + (tag -> Map((sref.segment -> sref)))
              })
              buildr(t, nacc)

            case sgrp: GroupComponent =>
              buildr(t, buildGroup(sgrp, acc))
          }

        case _ =>
          acc
      }
    }

    val refs = buildr(comps, Map())
    var nameCounts : Map[String, Int] = Map()
    refs foreach {
      case (_, tagRefs) =>
        tagRefs foreach {
          case (seg, _) =>
            val count = nameCounts.getOrElse(seg.tag, 0)
            seg.ident = if (count == 0) seg.tag else seg.tag + "_" + count
            if (count > 0) {
              println("Created multiple-use segment " + seg.ident)
            }
            nameCounts = nameCounts + (seg.tag -> (count + 1))
        }
    }
  }

  /**
   * Folds the set into a TreeMap so the written schema lists definitions sorted by identifier.
   * Items with the same key keep the last one folded in.
   */
  private def sortedMap[T](set: Set[T], keyFun: T => String) : Map[String, T] = {
    set.foldLeft(TreeMap[String, T]())({
      case (acc, t) =>
        acc + (keyFun(t) -> t)
    })
  }

  /**
    * This method tries to simplify a base schema using additional HL7 examples.
    * It perform to functions; first, it makes unused segments and groups "unused".
    * Second, it trys to minimize cross-linkages between separate areas of the schema.
    * Equal segment or composite definitions are shared, and each differing definition
    * with a repeated identifier is given a unique identifier.
    *
    * @param args required inputs:
    *             0: path to base schema (file system or classpath)
    *             1: path to output schema (file system)
    *             2: path to an HL7 example (file system or classpath)
    *                (any number of additional examples may be specified)
    */
  def main (args: Array[String]) : Unit = {
    // Prints the usage to stderr and then fails, so nothing is written without at least one
    // example.
    if (args.length < 3) {
      System.err.println("Missing required arguments:\n  - base schema path (classpath or file system)\n" +
        "  - output schema path (file system)\n  - first sample document (may be repeated for as many documents as desired)")
      throw new IllegalArgumentException("Missing required arguments")
    }

    // first find and load (as a single struture HL7 schema) the base schema

    val source = YamlReader.findSchema(args(0))
    // The converter passed in makes the base schema load in HL7 form.
    val yaml = new YamlReader(converter = HL7FormConverter)

    val schema = yaml.loadYaml(new InputStreamReader(source.input), source.prefixPaths)
    // Only a single structure can be pruned and renamed, so any other count is rejected.
    if (schema.structures.size != 1) {
      throw new IllegalArgumentException("Schema must consist of a single structure definition")
    }

    val struct = schema.structures.head._2

    // Every argument from the third onward is an example path.
    val examples = args.toList.tail.tail

    // create a parser configuration based on the ACK message structure

    val ack: Structure = DocumentTestHL7.msg25ACK
    // The parser configuration uses the ACK test structure and its MSH segment and has empty
    // identity arrays. The messages themselves are parsed against the base structure through the
    // envelope handler.
    val config = HL7ParserConfig(
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      -1,
      Pattern.compile(""),
      ack,
      HL7SchemaDefs.mshSegment(ack),
      Array[HL7IdentityInformation](),
      Array[HL7IdentityInformation]()
    )

    // read all of the sample HL7 messages, merge their value maps into a single
    // value map

    val merged: util.HashMap[String, AnyRef] = new util.HashMap[String, Object]()
    for (path <- examples) {
      println("merging " + path)
      val src = YamlReader.findSchema(path)
      // Examples are located the same way as the schema, so classpath paths also work.
      val parser = new HL7SchemaParser(src.input, EdiConstants.ASCII_CHARSET, new DefaultHL7EnvelopeHandler(struct), config)

      parser.parse() match {
      case Success(x) =>
        // Parsed data sits under the data key and then under the structure's ident. Only that
        // message map is merged.
        val datamap : ValueMap =x.get(SchemaJavaValues.dataKey).asInstanceOf[ValueMap]
        val message = datamap.get(struct.ident).asInstanceOf[ValueMap]
        mergeMaps(message, merged)
        println("merged " + path)

      case Failure(e) =>
        // A single unparsable example stops the whole run before any output is written.
        throw new IllegalArgumentException("error parsing example " + path + ": '" + e.getMessage + "'")
      }
    }

    // convert the parsed structure description to a simpler mutable model

    val mstruct = ConvertToMutable.buildMutableStructure(struct)

    // modify the structure according to the (merged) value map we just constructed

    val first = mstruct.areas.head
    // Only the first area is pruned. The reassignment below leaves the structure with that area
    // alone.
    val modlist = modifyStructure(merged, first._2)
    mstruct.areas =Map[String, List[StructureComponent]](first._1 -> modlist)

    // convert identifiers to unique values (changes model, not serialization)

    createUniqueSegmentIdentifiers(mstruct.areas.values.head)
    createUniqueCompositeIdentifiers(mstruct.areas.values.head)

    // convert the mutable model back into an immutable model; capture used types

    val rstruct = mstruct.build(schema.ediVersion)

    // The schema is built from the rebuilt structure's used elements, composites and segments, so
    // definitions that nothing references any longer are not written.
    val rschema = EdiSchema(schema.ediVersion, sortedMap[Element](rstruct.elementsUsed, _.ident),
      sortedMap[Composite](rstruct.compositesUsed, _.ident),
      sortedMap[Segment](rstruct.segmentsUsed, _.ident),
      Map[String, Structure](rstruct.ident -> rstruct))

    // and write it

    val file = new File(args(1))
    // Any existing output file is deleted before the new schema is written.
    if (file.exists()) {
      file.delete()
    }
    val writer = new FileWriter(file)
    YamlWriter.write(rschema, Array[String](), writer)
    writer.close()
  }
}

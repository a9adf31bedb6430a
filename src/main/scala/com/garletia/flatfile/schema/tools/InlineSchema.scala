/*
 * Reads a YAML schema from the path in the first argument, rewrites every structure so each
 * segment reference carries its own copies of its elements and composites, and writes the result
 * as YAML to the second path. main drives the work: inlineSequence rebuilds each area, recursing
 * into groups, and calls inlineComponents, which recurses through composites. Copies get an empty
 * ident, and the output schema keeps only the structures, with empty element, composite and
 * segment maps.
 */
package com.garletia.flatfile.schema.tools

import java.io.{File, FileReader, FileWriter}

import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.yaml.{YamlReader, YamlWriter}

// This is a schema build utility that incorporates all referenced
// composites & elements into the segment and composite definitions.

object InlineSchema {

  def main(args: Array[String]): Unit = {
    // Read in source schema
    val input = new FileReader(new File(args(0)))
    val ischema: EdiSchema = try new YamlReader().loadYaml(input, List("")) finally input.close()

    val form = ischema.ediVersion.ediForm
    // Keeps each structure under its original map key; only the areas change, each rebuilt at top
    // level with no group.
    val structs = ischema.structures.foldLeft(Map.empty[String,Structure]) {
      case (map, (ident,istruct)) =>
        val areas = istruct.areas.map { case (area, seq) => area -> inlineSequence(form, None)(seq) }
        val ostruct = Structure(istruct.ident,istruct.name,istruct.group,
                                areas,istruct.version)
        map + (ident -> ostruct)
    }
    
    val oschema = EdiSchema(ischema.ediVersion,
                            Map.empty[String,Element],
                            Map.empty[String,Composite],
                            Map.empty[String,Segment],
                            structs)

    val writer = new FileWriter(new File(args(1)))
    try YamlWriter.write(oschema,Array[String](),writer)
    finally writer.close
  }

  def inlineComponents(comps: List[SegmentComponent]) : List[SegmentComponent] = {
    // Copies have an empty ident but keep name, type format and code set.
    def copyElement(base: Element) : Element = Element("",base.name,base.typeFormat,base.codeSet)
    def copyComposite(base: Composite) : Composite = {
      // Recurses so that composites nested inside composites are copied too.
      Composite("",base.name,inlineComponents(base.components),
                base.rules,base.maxLength)
    }
    comps.map {
      case c: DelimitedElementComponent => c.copy(elem = copyElement(c.element))
      case c: FixedElementComponent => c.copy(elm = copyElement(c.element))
      case c: DelimitedCompositeComponent => c.copy(comp = copyComposite(c.composite))
      case c: FixedCompositeComponent => c.copy(comp = copyComposite(c.composite))
    }
  }

  def inlineSequence(form: EdiForm, group: Option[String])(strseq: StructureSequence) : StructureSequence = {
    val items: List[StructureComponent] = strseq.items.map {
      case ReferenceComponent(seg,pos,use,cnt,_) =>
        val rseg = Segment("",seg.tag,seg.name,inlineComponents(seg.components),seg.rules)
        ReferenceComponent(rseg,pos,use,cnt)
      case g: GroupComponent =>
        // The group's ident becomes the group for its inner sequence, so nested groups are
        // followed to any depth.
        g.copy(seq = inlineSequence(form, Some(g.ident))(g.seq))
      // Any component that is neither a reference nor a group stops the whole run.
      case x => throw new IllegalArgumentException(
        s"Unsupported component type ${x.getClass.getName}"
      )
    }
    form.sequence(items, group)
  }




}

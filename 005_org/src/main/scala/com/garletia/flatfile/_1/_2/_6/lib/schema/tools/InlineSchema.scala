package com.garletia.flatfile._1._2._6.lib.schema.tools

import java.io.{File, FileReader, FileWriter}

import com.garletia.flatfile._1._2._6.lib.schema._
import com.garletia.flatfile._1._2._6.lib.schema.EdiSchema._

// This is a schema build utility that incorporates all referenced
// composites & elements into the segment and composite definitions.

object InlineSchema {

  /**
   * Takes args(0) as the input path and args(1) as the output path. Fewer than two arguments
   * throws before anything is written.
   */
  def main(args: Array[String]): Unit = {
    // Read in source schema
    val input = new FileReader(new File(args(0)))
    val ischema: EdiSchema = new YamlReader().loadYaml(input, List(""))

    // Output structures are keyed by the input map key, not by istruct.ident.
    val structs = ischema.structures.foldLeft(Map.empty[String,Structure]) {
      case (map, (ident,istruct)) =>
        val heading = istruct.heading.map(inlineSequence)
        val detail = istruct.detail.map(inlineSequence)
        val summary = istruct.summary.map(inlineSequence)
        val ostruct = Structure(istruct.ident,istruct.name,istruct.group,
                                heading,detail,summary,istruct.version)
        map + (ident -> ostruct)
    }
    
    // Element, composite and segment maps are left empty because every definition is copied into
    // the place where it is used.
    val oschema = EdiSchema(ischema.ediVersion,
                            Map.empty[String,Element],
                            Map.empty[String,Composite],
                            Map.empty[String,Segment],
                            structs)

    val writer = new FileWriter(new File(args(1)))
    YamlWriter.write(oschema,Array[String](),writer)
    writer.close
  }

  def inlineComponents(comps: List[SegmentComponent]) : List[SegmentComponent] = {
    def copyElement(base: Element) : Element = Element("",base.name,base.typeFormat)
    def copyComposite(base: Composite) : Composite = {
      // Nested composites are inlined recursively, to any depth.
      Composite("",base.nm,inlineComponents(base.components),
                base.rules,base.maxLength)
    }
    comps.map {
      case DelimitedElementComponent(elem,nm,ky,pos,use,cnt,sep) =>
        DelimitedElementComponent(copyElement(elem),nm,ky,pos,use,cnt,sep)
      case FixedElementComponent(elem,nm,ky,pos,use,cnt,len,tag,cv) =>
        FixedElementComponent(copyElement(elem),nm,ky,pos,use,cnt,len,tag,cv)
      case DelimitedCompositeComponent(cmp,nm,ky,pos,use,cnt) => 
        DelimitedCompositeComponent(copyComposite(cmp),nm,ky,pos,use,cnt)
      case FixedCompositeComponent(cmp,nm,ky,pos,use,cnt,cv) => 
        FixedCompositeComponent(copyComposite(cmp),nm,ky,pos,use,cnt,cv)
    }
  }

  def inlineSequence(strseq: StructureSequence) : StructureSequence = {
    val items: List[StructureComponent] = strseq.items.map {
      case ReferenceComponent(seg,pos,use,cnt) =>
        // The segment loses its ident and its components are inlined, so each use carries its own
        // full definition.
        val rseg = Segment("",seg.name,inlineComponents(seg.components),seg.rules)
        ReferenceComponent(rseg,pos,use,cnt)
      case GroupComponent(ident,use,cnt,ssq,vk,vlus,ky,pos) =>
        GroupComponent(ident,use,cnt,inlineSequence(ssq),vk,vlus,ky,pos)
      // Only segment references and groups can be inlined. Any other item kind stops the whole run
      // with this exception.
      case x => throw new IllegalArgumentException(
        s"Unsupported component type ${x.getClass.getName}"
      )
    }
    StructureSequence(Nil,Nil)
  }




}

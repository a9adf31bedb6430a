/*
 * Serialises an EdiSchema as YAML-style text through a YamlFormatterForX12, which is the only
 * output channel and carries indentation and grouping state across calls. The write method emits
 * the form, the version and the imports, then the structures, segments, composites and elements in
 * that fixed order. Each section recurses down from structures through group, wrapper and
 * reference components into segments, composites and elements. Every openGrouping or
 * openEmbeddedGrouping is paired with a close in the same method, so callers must not interleave
 * writes inside another method's grouping. The hipaa flag and the compact setting of the schema's
 * form decide whether definitions are inlined or referenced by id.
 */
package com.garletia.flatfile.schema.convert

import java.io.Writer
import java.util

import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.yaml.YamlDefs

object YamlWriterForX12 extends YamlDefs {
  def write(schema: EdiSchema, imports: Array[String], writer: Writer, hipaa: Boolean): Unit = {
    val formatter = new YamlFormatterForX12(writer)
    val isCompactFormat = schema.ediVersion.ediForm.compactYaml
    formatter.keyValuePair(formKey, schema.ediVersion.ediForm.text)
    formatter.keyValueOptionalQuote(versionKey, schema.ediVersion.version)
    if (imports.nonEmpty) {
      val builder = new StringBuilder
      // Imports become a single flow list with each name in single quotes, e.g. imports "a" and
      // "b" give "<importsKey>: [ 'a', 'b' ]".
      builder ++= importsKey ++= ": [ '" ++= imports.head ++= "'"
      imports.tail.foreach { x =>
        builder ++= ", '" ++= x ++= "'"
      }
      builder ++= " ]"
      formatter.writeIndented(builder.toString)
    }

    // Yields 1 for a non-empty map and 0 otherwise, so groupCount counts how many of the four
    // definition maps have content, from 0 to 4.
    def countNonEmpty(map: Map[_,_]) = if (map.isEmpty) 0 else 1

    val groupCount = countNonEmpty(schema.structures) + countNonEmpty(schema.segments) +
      countNonEmpty(schema.composites) + countNonEmpty(schema.elements)
    if (schema.structures.isEmpty) {
      // skip
    } else if (groupCount == 1 && (schema.structures.size == 1)) {
      schema.structures.values.foreach { struct =>
        writeStructure(struct, formatter, schema, isCompactFormat, hipaa)
      }
    } else {
      formatter.keyLine(structuresKey)

      def writeStruct(struct: Structure): Unit = {
        formatter.openGrouping
        writeStructure(struct, formatter, schema, isCompactFormat, hipaa)
        formatter.closeGrouping
      }

      val structs = schema.structures.values.toList
      structs.foreach(writeStruct)
    }
    if (schema.segments.isEmpty) {
      // skip
    } else if (groupCount == 1 && (schema.segments.size == 1)) {
      schema.segments.values.foreach { segment =>
        formatter.keyValueOptionalQuote(idKey, segment.ident)
        writeSegmentDetails(segment, formatter, isCompactFormat, schema, hipaa)
      }
    } else {
      formatter.keyLine(segmentsKey)

      def writeSeg(segment: Segment): Unit = {
        // In list form, segments with an empty ident are skipped entirely.
        if (segment.ident.nonEmpty) {
          formatter.openGrouping.keyValueOptionalQuote(idKey, segment.ident)
          writeSegmentDetails(segment, formatter, isCompactFormat, schema, hipaa)
          formatter.closeGrouping
        }
      }

      val segs = schema.segments.values.toList
      segs.foreach(writeSeg)
    }
    // Composites and elements are always written as lists, even when there is a single entry.
    if (schema.composites.isEmpty) {
      // skip
    } else {
      formatter.keyLine(compositesKey)

      def writeComposite(comp: Composite): Unit = {
        formatter.openGrouping.keyValueOptionalQuote(idKey, comp.ident).keyValueOptionalQuote(nameKey, comp.name)
        writeCompositeDetails(comp, formatter, isCompactFormat, schema, hipaa)
        formatter.closeGrouping
      }

      val comps = schema.composites.values.toList
      comps.foreach(writeComposite)
    }
    if (schema.elements.isEmpty) {
      // skip
    } else {
      formatter.keyLine(elementsKey)
      // The element list is shifted one extra indent level, and the shift is undone after the
      // loop. Without the decrement, any later output would stay over-indented.
      formatter.indentCount += 1

      def writeElement(elem: Element): Unit = {
        formatter.openGrouping(true).keyValueOptionalQuote(idKey, elem.ident).keyValueOptionalQuote(nameKey, elem.name)
        writeElementDetails(elem, formatter, schema)
        formatter.closeGrouping
      }

      val elems = schema.elements.values.toList
      elems.foreach(writeElement)
      formatter.indentCount -= 1
    }
  }

  private def writePosition(key: String, position: SegmentPosition, formatter: YamlFormatterForX12) = {
    formatter.keySimplePositionOptionalPair(key, position)
  }

  /**
   * A segment with an ident is written as an idRef to its definition. An anonymous segment is
   * written inline with its quoted tag and full details. Usage is omitted for fixed forms.
   */
  private def writeReferenceComponent(refer: ReferenceComponent, formatter: YamlFormatterForX12, schema: EdiSchema,
                                      isCompactFormat: Boolean, hipaa: Boolean): Unit = {
    val segment = refer.segment
    val ref = formatter.openGrouping(segment.ident.nonEmpty)
    if (segment.ident.nonEmpty) ref.keyValueOptionalQuote(idRefKey, segment.ident)
    writePosition(positionKey, refer.position, formatter)
    if (segment.ident.isEmpty) {
      formatter.keyValueQuote(tagKey, segment.tag)
    }
    if (!schema.ediVersion.ediForm.fixed) formatter.keyValuePair(usageKey, refer.usage.code)
    formatter.keyCountOptionalPair(countKey, refer.count)
    if (segment.ident.isEmpty) {
      writeSegmentDetails(segment, formatter, isCompactFormat, schema, hipaa)
    }
    formatter.closeGrouping
  }

  private def writeWrapperComponent(wrap: LoopWrapperComponent, formatter: YamlFormatterForX12, schema: EdiSchema,
                                    isCompactFormat: Boolean, hipaa: Boolean): Unit = {
    // A wrapper writes its wrap id, its start and end positions and its usage. It then nests the
    // wrapped group under the group key.
    formatter.openGrouping(false).keyValueQuote(wrapIdKey, wrap.groupId)
    writePosition(positionKey, wrap.position, formatter)
    writePosition(endPositionKey, wrap.endPosition, formatter)
    if (!schema.ediVersion.ediForm.fixed) formatter.keyValuePair(usageKey, wrap.usage.code)
    formatter.keyLine(groupKey)
    writeGroupComponent(wrap.wrapped, formatter, schema, isCompactFormat, hipaa)
    formatter.closeGrouping
  }

  private def writeGroupComponent(group: GroupComponent, formatter: YamlFormatterForX12, schema: EdiSchema,
                                  isCompactFormat: Boolean, hipaa: Boolean): Unit = {
    formatter.openGrouping(false).keyValueQuote(groupIdKey, group.ident).keyCountOptionalPair(countKey, group.count)
    if (!schema.ediVersion.ediForm.fixed) formatter.keyValuePair(usageKey, group.usage.code)
    // The group's own position is written only when it differs from its first item's position. An
    // empty item list makes head throw.
    val childPos = group.seq.items.head.position
    val position = group.position
    if (position != childPos) {
      formatter.keyValueQuote(positionKey, group.position.slot)
    }
    writeStructureComps(itemsKey, group.seq.items, formatter, schema, isCompactFormat, hipaa)
    formatter.closeGrouping
  }

  private def writeStructureComps(key: String, comps: List[StructureComponent], formatter: YamlFormatterForX12,
                                  schema: EdiSchema, isCompactFormat: Boolean, hipaa: Boolean): Unit = {
    // Tracks the last area reference written. Consecutive groups with the same areaRef produce one
    // entry, e.g. areaRefs A, A, B produce two entries. Wrappers are written only when their
    // position's area differs from this value.
    var area = ""
    formatter.keyLine(key)
    comps.foreach { segbase =>
      segbase match {
        case refer: ReferenceComponent =>
          writeReferenceComponent(refer, formatter, schema, isCompactFormat, hipaa)
        case wrap: LoopWrapperComponent =>
          if (wrap.position.area != area) {
            writeWrapperComponent(wrap, formatter, schema, isCompactFormat, hipaa)
        }
        case group: GroupComponent =>
          group.areaRef match {
            case Some(a) =>
              if (area != a) {
                formatter.openGrouping(true).keyValueQuote(areaRefKey, a).keyCountOptionalPair(countKey, group.count)
                if (!schema.ediVersion.ediForm.fixed) formatter.keyValuePair(usageKey, group.usage.code)
                val childPos = group.seq.items.head.position
                val position = group.position
                if (position != childPos) {
                  formatter.keyValueQuote(positionKey, group.position.slot)
                }
                formatter.closeGrouping
                area = a
              }
            case None => writeGroupComponent(group, formatter, schema, isCompactFormat, hipaa)
          }
      }
    }
  }

  // Embedded lists are not supported.
  private def writePair(key: String, value: Any, formatter: YamlFormatterForX12): Unit = {
    // Scala Int values passed as Any arrive boxed, so they match Integer here.
    value match {
      case integer: Integer => formatter.keyValuePair(key, integer.intValue())
      // Empty strings write nothing. "AN1" starts with a letter and is all letters or digits, so
      // it is written unquoted. "1AN" and "A-B" are quoted.
      case str: String => if (str.length > 0) {
        // If it looks like an unquoted scalar, let it append as that...
        if (str(0).isLetter && str.forall(_.isLetterOrDigit)) {
          formatter.keyValuePair(key, str)
        } else {
          formatter.keyValueQuote(key, str)
        }
      }
      // Nested maps recurse into an embedded grouping. The inner key shadows the parameter, and
      // null values fall through silently to the last case.
      case map: util.Map[String, Any] =>
        formatter.writeKey(key)
        formatter.openEmbeddedGrouping
        val iter = map.keySet().iterator()
        while (iter.hasNext) {
          val key = iter.next()
          writePair(key, map.get(key), formatter)
        }
        formatter.closeEmbeddedGrouping
      case _: Any => if (value != null) throw new IllegalArgumentException("No support for type " + value.getClass)
    }
  }

  /**
   * Writes nothing for an empty map. Otherwise both keys and values are quoted inside one embedded
   * grouping.
   */
  private def writeMapValue(key: String, map: Map[String, String], formatter: YamlFormatterForX12): Unit = {
    if (map.nonEmpty) {
      formatter.writeKey(key)
      formatter.openEmbeddedGrouping
      val iter = map.keySet.iterator
      while (iter.hasNext) {
        val key = iter.next()
        formatter.keyQuoteValueQuote(key, map(key))
      }
      formatter.closeEmbeddedGrouping
    }
  }

  private def writeElementDetails(elem: Element, formatter: YamlFormatterForX12, schema: EdiSchema): Unit = {
    writeMapValue(codeSetKey, elem.codeSet, formatter)
    val typ = elem.typeFormat
    formatter.keyValuePair(typeKey, typ.typeCode)
    // The form decides which type-format attributes to emit. It feeds each one back through
    // writePair, so its values must be Integer, String, java.util.Map or null.
    schema.ediVersion.ediForm.writeFormat(typ, writePair(_, _, formatter))
  }

  private def writeCompositeDetails(comp: Composite, formatter: YamlFormatterForX12, isCompactFormat: Boolean,
                                    schema: EdiSchema, hipaa: Boolean) = {
    // Max length is passed through the nonzero variant, and components are then numbered from 1
    // under the values key.
    formatter.keyNonzeroOptionalPair(maxLengthKey, comp.maxLength).keyLine(valuesKey)
    writeSegmentComponents(comp.components, isCompactFormat, formatter, schema, hipaa)
    writeRules(comp.rules, formatter)
  }

  private def writePositionUsed(position: Int, schema: EdiSchema, formatter: YamlFormatterForX12) = {
    // Positions are emitted only for forms that use them, even when the caller found the position
    // to be non-default.
    if (schema.ediVersion.ediForm.usePositions)
      formatter.keyValuePair(positionKey, position)
  }

  private def writeElement(ecomp: BaseElementComponent, depend: Option[String], dfltpos: Int, isCompactFormat: Boolean,
                           formatter: YamlFormatterForX12, schema: EdiSchema, hipaa: Boolean): Unit = {
    val elem = ecomp.element
    // Anonymous elements, and any element in compact format, are written inline with id and full
    // details. Otherwise only an idRef is written, plus the code set when hipaa is set.
    val inline = elem.ident.isEmpty || isCompactFormat
    formatter.openGrouping(true)
    if (elem.ident.nonEmpty) {
      if (inline) formatter.keyValueQuote(idKey, elem.ident) else formatter.keyValueQuote(idRefKey, elem.ident)
    }
    // The name is written when the component renames the element, when a non-compact element is
    // anonymous, or in compact format whenever the component has a name.
    val named = ecomp.name != elem.name || (!isCompactFormat && elem.ident.isEmpty) ||
      (isCompactFormat && ecomp.name.nonEmpty)
    if (named) formatter.keyValueOptionalQuote(nameKey, ecomp.name)
    if (ecomp.position != dfltpos) writePositionUsed(ecomp.position, schema, formatter)
    // Fixed forms leave out usage when it is OptionalUsage. Other forms always write it.
    if (schema.ediVersion.ediForm.fixed) {
      if (ecomp.usage != Usage.OptionalUsage) formatter.keyValuePair(usageKey, ecomp.usage.code.toString)
    } else {
      formatter.keyValuePair(usageKey, ecomp.usage.code.toString)
    }
    formatter.keyCountOptionalPair(countKey, ecomp.count)
    depend.foreach(controlVal => formatter.keyValuePair(controlValKey, controlVal))
    ecomp match {
      case delim: DelimitedElementComponent => if (delim.variant) {
        formatter.keyValuePair(variantValueKey, "true")
      }
      case _ =>
    }
    if (inline) {
      writeElementDetails(elem, formatter, schema)
    } else if (hipaa) {
      writeMapValue(codeSetKey, elem.codeSet, formatter)
    }
    // In fixed-width elements that are part of the tag, the value goes under tagValueKey. All
    // other values go under valueKey.
    ecomp.value.map { case v =>
      ecomp match {
        case fixedElemComp: FixedElementComponent =>
          if (fixedElemComp.tagPart) {
            formatter.keyValueQuote(tagValueKey, v)
          } else {
            formatter.keyValueQuote(valueKey, v)
          }
        case _ => formatter.keyValueQuote(valueKey, v)
      }
    }
    formatter.closeGrouping
  }

  private def writeComposite(ccomp: BaseCompositeComponent, depend: Option[String], dfltpos: Int, isCompactFormat: Boolean,
                             formatter: YamlFormatterForX12, schema: EdiSchema, hipaa: Boolean): Unit = {
    val comp = ccomp.composite
    val inline = comp.ident.isEmpty || isCompactFormat
    // Unlike elements, the grouping flag follows whether the composite is referenced. A referenced
    // composite gets only the id, name, position, usage, count and control value, with no details.
    formatter.openGrouping(!inline)
    if (comp.ident.nonEmpty) {
      if (inline) formatter.keyValueQuote(idKey, comp.ident) else formatter.keyValueQuote(idRefKey, comp.ident)
    }
    val named = ccomp.name != comp.name || (!isCompactFormat && comp.ident.isEmpty) ||
      (isCompactFormat && ccomp.name.nonEmpty)
    if (named) formatter.keyValueOptionalQuote(nameKey, ccomp.name)
    if (ccomp.position != dfltpos) writePositionUsed(ccomp.position, schema, formatter)
    if (schema.ediVersion.ediForm.fixed) {
      if (ccomp.usage != Usage.OptionalUsage) formatter.keyValuePair(usageKey, ccomp.usage.code.toString)
    } else {
      formatter.keyValuePair(usageKey, ccomp.usage.code.toString)
    }
    formatter.keyCountOptionalPair(countKey, ccomp.count)
    depend.foreach(controlVal => formatter.keyValuePair(controlValKey, controlVal))
    if (inline) {
      writeCompositeDetails(comp, formatter, isCompactFormat, schema, hipaa)
    }
    formatter.closeGrouping
  }

  private def writeComponents(remain: List[SegmentComponent], dfltpos: Int, isCompactFormat: Boolean,
                              formatter: YamlFormatterForX12, schema: EdiSchema, hipaa: Boolean): Unit = {
    // Each component's default position is its index plus dfltpos. With dfltpos 1, the third
    // component defaults to 3, and it only gets an explicit position when its real position
    // differs. Fixed components also pass their control value.
    remain.zipWithIndex.foreach(ic => {
      val pos = dfltpos + ic._2
      ic._1 match {
        case ec: DelimitedElementComponent => writeElement(ec, None, pos, isCompactFormat, formatter, schema, hipaa)
        case ec: FixedElementComponent => writeElement(ec, ec.controlVal, pos, isCompactFormat, formatter, schema, hipaa)
        case cc: DelimitedCompositeComponent => writeComposite(cc, None, pos, isCompactFormat, formatter, schema, hipaa)
        case cc: FixedCompositeComponent => writeComposite(cc, cc.controlVal, pos, isCompactFormat, formatter, schema, hipaa)
      }
    })
  }

  private def writeSegmentComponents(comps: List[SegmentComponent], isCompactFormat: Boolean,
                                     formatter: YamlFormatterForX12, schema: EdiSchema, hipaa: Boolean): Unit = {
    writeComponents(comps, 1, isCompactFormat, formatter, schema, hipaa)
  }

  private def writeSegmentDetails(segment: Segment, formatter: YamlFormatterForX12, isCompactFormat: Boolean,
                                  schema: EdiSchema, hipaa: Boolean): Unit = {
    formatter.keyValueOptionalQuote(nameKey, segment.name)
    segment match {
      // Variant segments always write a quoted variant tag. Other segments write the tag only when
      // it differs from the ident.
      case vari: VariantSegment =>
        formatter.keyValueQuote(variantTagKey, vari.tag)
      case _ =>
        if (segment.ident != segment.tag) formatter.keyValuePair(tagKey, segment.tag)
    }
    formatter.keyLine(valuesKey)
    writeSegmentComponents(segment.components, isCompactFormat, formatter, schema, hipaa)
    writeRules(segment.rules, formatter)
  }

  private def writeRules(rules: List[Rule], formatter: YamlFormatterForX12): Unit = {
    if (rules.nonEmpty) {
      formatter.keyLine(rulesKey)
      rules.foreach(rule => {
        val builder = new StringBuilder
        // Each rule is one flow-mapping line, e.g. code P over positions 2 and 3 gives "- {
        // <typeKey>: P, <itemsKey>: [2, 3] }". A rule with no components makes head throw.
        builder ++= "- { " ++= typeKey ++= ": " ++= rule.code ++= ", " ++= itemsKey ++= ": ["
        builder ++= rule.components.head.position.toString
        rule.components.tail.foreach(comp => builder ++= ", " ++= comp.position.toString)
        builder ++= "] }"
        formatter.writeIndented(builder.toString)
      })
    }
  }

  private def writeStructure(struct: Structure, formatter: YamlFormatterForX12, schema: EdiSchema,
                             isCompactFormat: Boolean, hipaa: Boolean): Unit = {
    formatter.keyValueOptionalQuote(idKey, struct.ident).keyValueOptionalQuote(nameKey, struct.name)
    struct.group match {
      // The optional group is written under the class key.
      case Some(g) => formatter.keyValueQuote(classKey, g)
      case None =>
    }
    // The layout picks the output. With areas, areas are written sorted by key. Without areas,
    // heading, detail and summary sections are written. Non-sectioned layouts write only the
    // heading, under the data key.
    if (schema.ediVersion.ediForm.layout.sectioned) {
      if (schema.ediVersion.ediForm.layout.areas) {
        formatter.keyLine(areasKey)
        val keys = struct.areas.keySet.toArray.sorted
        keys.foreach(key => {
          formatter.openGrouping(false).keyValueQuote(areaCodeKey, key)
          struct.areas(key).items match {
            // An area holding a single group with an areaRef is written as just that reference. An
            // empty area throws before its grouping is closed, and any other contents are written
            // as items.
            case head::Nil if head.isInstanceOf[GroupComponent] && head.asInstanceOf[GroupComponent].areaRef.isDefined =>
              formatter.keyValueQuote(areaRefKey, head.asInstanceOf[GroupComponent].areaRef.get)
              formatter.closeGrouping
            case Nil => throw new IllegalStateException("Area " + key + " is not a single group")
            case _ => writeStructureComps(itemsKey, struct.areas(key).items, formatter, schema, isCompactFormat, hipaa)
                      formatter.closeGrouping
          }
        })
      } else {
        struct.heading.foreach(seq => writeStructureComps(headingKey, seq.items, formatter, schema, isCompactFormat, hipaa))
        struct.detail.foreach(seq => writeStructureComps(detailKey, seq.items, formatter, schema, isCompactFormat, hipaa))
        struct.summary.foreach(seq => writeStructureComps(summaryKey, seq.items, formatter, schema, isCompactFormat, hipaa))
      }
    } else {
      struct.heading.foreach(seq => writeStructureComps(dataKey, seq.items, formatter, schema, isCompactFormat, hipaa))
    }
  }
}

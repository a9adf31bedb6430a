package com.garletia.flatfile.schema.yaml

/**
 * Keys of the YAML schema (ESL) files, shared by the reader and the writers.
 */
trait YamlDefs {
  val formKey = "form"
  val versionKey = "version"
  val importsKey = "imports"
  val structuresKey = "structures"
  val segmentsKey = "segments"
  val compositesKey = "composites"
  val elementsKey = "elements"
  val idKey = "id"
  val idRefKey = "idRef"
  val nameKey = "name"
  val positionKey = "position"
  val endPositionKey = "endPosition"
  val tagKey = "tag"
  val usageKey = "usage"
  val countKey = "count"
  val wrapIdKey = "wrapperId"
  val groupKey = "group"
  val groupIdKey = "groupId"
  val itemsKey = "items"
  val areaRefKey = "areaRef"
  val codeSetKey = "codeSet"
  val typeKey = "type"
  val maxLengthKey = "maxLength"
  val valuesKey = "values"
  val controlValKey = "controlVal"
  val variantValueKey = "variant"
  val tagValueKey = "tagValue"
  val valueKey = "value"
  val variantTagKey = "variantTag"
  val rulesKey = "rules"
  val classKey = "class"
  val areasKey = "areas"
  val areaCodeKey = "area"
  val headingKey = "heading"
  val detailKey = "detail"
  val summaryKey = "summary"
  val dataKey = "data"
  /** Count value of a component that repeats without limit (count 0 in the model). */
  val unboundedCount = ">1"
}

object YamlDefs extends YamlDefs

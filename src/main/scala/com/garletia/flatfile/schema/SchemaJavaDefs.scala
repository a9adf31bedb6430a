package com.garletia.flatfile.schema

import java.util

/**
 * Java collection types for parsed data and helpers over them. Every helper takes the key first
 * and the map last.
 */
trait SchemaJavaDefs {
  type JMap[K, V] = util.Map[K, V]
  type ValueMap = util.Map[String, Object]
  type MapList = util.List[ValueMap]
  type MapListImpl = util.ArrayList[ValueMap]
  type ValueCollection = util.Collection[ValueMap]

  def getAs[T](key: String, map: JMap[String, _]): T = map.get(key).asInstanceOf[T]

  def getRequiredValue(key: String, map: JMap[String, _]): Object = {
    val value = map.get(key)
    if (value == null) throw new IllegalArgumentException(s"missing required value '$key'")
    value.asInstanceOf[Object]
  }

  def getRequiredString(key: String, map: JMap[String, _]): String = getRequiredValue(key, map) match {
    case s: String => s
    case v => throw new IllegalArgumentException(s"value '$key' is not a string: $v")
  }

  def getRequiredInt(key: String, map: JMap[String, _]): Int = getRequiredValue(key, map) match {
    case n: Number => n.intValue
    case s: String => s.toInt
    case v => throw new IllegalArgumentException(s"value '$key' is not a number: $v")
  }

  def getRequiredValueMap(key: String, map: JMap[String, _]): ValueMap = getRequiredValue(key, map) match {
    case m: util.Map[_, _] => m.asInstanceOf[ValueMap]
    case v => throw new IllegalArgumentException(s"value '$key' is not a map")
  }

  def getRequiredMapList(key: String, map: JMap[String, _]): MapList = getRequiredValue(key, map) match {
    case l: util.List[_] => l.asInstanceOf[MapList]
    case v => throw new IllegalArgumentException(s"value '$key' is not a list")
  }

  def getRequiredList(key: String, map: JMap[String, _]): util.List[Object] = getRequiredValue(key, map) match {
    case l: util.List[_] => l.asInstanceOf[util.List[Object]]
    case v => throw new IllegalArgumentException(s"value '$key' is not a list")
  }

  /** The map stored under the key, or null when there is none. */
  def getAsMap(key: String, map: JMap[String, _]): ValueMap = map.get(key).asInstanceOf[ValueMap]

  /** The list stored under the key, added as a new empty list when there is none. */
  def getList[T](key: String, map: JMap[String, _]): util.List[T] =
    getOrSet(key, () => new util.ArrayList[T], map)

  def getOrSet[T](key: String, dflt: () => T, map: JMap[String, _]): T = {
    val value = map.get(key)
    if (value != null) value.asInstanceOf[T]
    else {
      val inst = dflt()
      map.asInstanceOf[JMap[String, Any]].put(key, inst)
      inst
    }
  }

  def addToList[T](key: String, item: T, map: JMap[String, _]): Unit = {
    getList[T](key, map).add(item)
    ()
  }

  def applyIfPresent[T](key: String, map: JMap[String, _], fn: T => Unit): Unit = {
    val value = map.get(key)
    if (value != null) fn(value.asInstanceOf[T])
  }

  def foreachMapInList(list: MapList, fn: ValueMap => Unit): Unit = {
    val iter = list.iterator
    while (iter.hasNext) fn(iter.next)
  }

  /** Exchanges the values of two keys; a missing value leaves the other key absent. */
  def swap(key1: String, key2: String, map: JMap[String, _]): Unit = {
    val m = map.asInstanceOf[JMap[String, Any]]
    val v1 = m.remove(key1)
    val v2 = m.remove(key2)
    if (v2 != null) m.put(key1, v2)
    if (v1 != null) m.put(key2, v1)
  }

  /** Data map key of a section of a structure. */
  def sectionKey(area: String): String = area match {
    case model.Structure.headingArea => SchemaJavaValues.structureHeading
    case model.Structure.detailArea => SchemaJavaValues.structureDetail
    case model.Structure.summaryArea => SchemaJavaValues.structureSummary
    case _ => area
  }
}

object SchemaJavaDefs extends SchemaJavaDefs

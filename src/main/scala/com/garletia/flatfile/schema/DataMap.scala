/*
 * Wraps a Java string-keyed map with typed read helpers and a few that write. Nested maps and
 * lists come back as DataMap or DataIterator wrappers that hold a parent reference to this map and
 * key. path walks those references to name a value's location in getRequired's errors. getOrSet
 * and addToList write into the wrapped map itself.
 */
package com.garletia.flatfile.schema

import java.util

//   ------   Wrapped Data Access Helpers  ------

class DataMap(
  val map: util.Map[String, Any],
  val parent: Option[ParentRef]
) extends ParentLink {

  def path: String = DataStructure.path(this)

  def containsKey(key: String): Boolean = {
    return map.containsKey(key)
  }

  // ------  Basic ShortHands ------
  def getAs[T](key: String): T = {
    return map.get(key).asInstanceOf[T]
  }

  def getAs[T](key: String, dflt: () => T): T = {
    return if (map.containsKey(key)) map.get(key).asInstanceOf[T] else dflt()
  }

  /**
   * Returns null rather than throwing when the key is absent or its value is not a map.
   */
  def getOptionalMap(key: String): DataMap = {
    return map.get(key) match {
      case m: util.Map[String, Any] =>
        new DataMap(m, Some(new MapParent(this, key)))
      case _ =>
        null
    }
  }

  /**
   * A null value counts as missing. For example, getInt on a Long value fails with the not-of-type
   * message, which is built from path and key.
   */
  def getRequired[T](key: String, tclas: Class[T]): T = {
    val required = map.get(key)
    if (required == null || !tclas.isInstance(required))
      throw if (required == null)
        new IllegalArgumentException(s"Missing required ${tclas.getSimpleName} value ${path}/${key}")
      else
        new IllegalArgumentException(s"Value ${path}/${key} is not of type ${tclas.getSimpleName}")
    else required.asInstanceOf[T]
  }

  def getString(key: String) = getRequired(key, classOf[String])
  def getInt(key: String) = getRequired(key, classOf[Integer]).intValue

  def getDataMap(key: String): DataMap = {
    val got = getRequired(key, classOf[util.Map[String, Any]])
    new DataMap(got, Some(new MapParent(this, key)))
  }

  def getDataIterator(key: String): DataIterator = {
    // Because of erasure, only util.List is checked here; the element types are not.
    val got = getRequired(key, classOf[util.List[util.Map[String,Any]]])
    new DataIterator(got, Some(new MapParent(this, key)))
  }

  def getValueList[T](key: String): util.List[T] = 
    getRequired(key, classOf[util.List[T]])

  def getStringOption(key: String, dflt: Option[String]): Option[String] =
    if (map.containsKey(key)) Some(getAs[String](key)) else dflt

  def getStringOption(key: String): Option[String] = getStringOption(key, None)

  /**
   * Unlike getInt, this casts the value without a type check.
   */
  def getIntOption(key: String, dflt: Option[Int]): Option[Int] =
    if (map.containsKey(key)) Some(map.get(key).asInstanceOf[Integer].intValue()) else dflt

  def getIntOption(key: String): Option[Int] = getIntOption(key, None)

  def getBooleanOption(key: String, dflt: Option[Boolean]): Option[Boolean] =
    if (map.containsKey(key)) Some(map.get(key).asInstanceOf[Boolean]) else dflt

  def getBooleanOption(key: String): Option[Boolean] = {
    return getBooleanOption(key, None)
  }

  /**
   * The default is stored in the wrapped map, so later reads of the key find it.
   */
  def getOrSet[T](key: String, dflt: () => T): T = {
    return if (map.containsKey(key)) map.get(key).asInstanceOf[T] else {
      val inst = dflt()
      map.put(key, inst)
      inst
    }
  }

  // ------  Specific Collection Shortcuts ------

  def addToList[T](key: String, item: T): Any = {
    if (map == null) ()
    else {
      val list = getOrSet(key, () => new util.ArrayList[T]())
      // Skips an item equal to the list's last entry: adding a, a, b gives [a, b], while a, b, a
      // keeps all three.
      if (!list.isEmpty && list.get(list.size - 1) == item) ()
      else list.add(item)
    }
  }

  def mergeToList[T](key: String, from: DataMap): Unit = {
    if (from.containsKey(key)) {
      val iter = from.getAs[util.List[T]](key).iterator()
      // Goes through addToList, so an item equal to this list's current last entry is dropped too.
      while (iter.hasNext) this.addToList(key, iter.next())
    }
  }

  // ------  Generics for wrapper instances ------

  /**
    * Useful for wrapping a Scala function like the ones above around a generic
    * interface to cast the value and deliver an appropriate value
    */
  def using[T, U](key: String, func: T => U, miss: U): U = {
    // Only an absent key yields miss; a key that is present with a null value is still passed to
    // func.
    return if (containsKey(key))
      func(map.get(key).asInstanceOf[T])
    else miss
  }
}

object DataMap {
  val base = new util.HashMap[String, Any]
  /**
   * This shared wrapper has no parent, so its path is the empty string.
   */
  val wrap: DataMap = new DataMap(base, None)
}

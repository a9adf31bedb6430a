/*
 * Checks DataMap, which reads values out of nested Java maps and lists by key with type checks.
 * Its path names a nested value in error messages. It also covers optional getters with defaults
 * and adding to a list by key. map builds a java.util.HashMap from pairs.
 */
package com.garletia.flatfile.schema

import java.util

import org.junit.Assert._
import org.junit.Test

class DataMapTest {
  private def map(pairs: (String, Any)*): util.Map[String, Any] = {
    val m = new util.HashMap[String, Any]()
    pairs.foreach { case (k, v) => m.put(k, v) }
    m
  }

  @Test def pathsNameTheFailingValue(): Unit = {
    val list = new util.ArrayList[util.Map[String, Any]]()
    list.add(map("name" -> "first"))
    list.add(map("name" -> Integer.valueOf(5)))
    val root = new DataMap(map("schema" -> map("structures" -> list)), None)
    val iter = root.getDataMap("schema").getDataIterator("structures")
    assertEquals("first", iter.next().getString("name"))
    val second = iter.next()
    // Paths join keys with '/' and add a zero-based index for list entries, so the second
    // structure is structures[1].
    assertEquals("/schema/structures[1]", second.path)
    val e = try { second.getString("name"); null } catch { case e: IllegalArgumentException => e }
    // Wrong types and missing required values throw IllegalArgumentException naming the full path
    // of the key.
    assertEquals("Value /schema/structures[1]/name is not of type String", e.getMessage)
    val missing = try { second.getInt("id"); null } catch { case e: IllegalArgumentException => e }
    assertTrue(missing.getMessage.contains("Missing required Integer value /schema/structures[1]/id"))
  }

  @Test def optionalsListsAndDefaults(): Unit = {
    val dm = new DataMap(map("n" -> Integer.valueOf(3), "b" -> java.lang.Boolean.TRUE), None)
    assertEquals(Some(3), dm.getIntOption("n"))
    // A default is returned only when the key is missing.
    assertEquals(Some(7), dm.getIntOption("x", Some(7)))
    assertEquals(Some(true), dm.getBooleanOption("b"))
    // A value that is not a map gives null, not an exception.
    assertNull(dm.getOptionalMap("n"))
    // A value equal to the last one added is dropped, but a repeat that is not adjacent is kept:
    // a, a, b, a gives a, b, a.
    dm.addToList("l", "a"); dm.addToList("l", "a"); dm.addToList("l", "b"); dm.addToList("l", "a")
    assertEquals(util.Arrays.asList("a", "b", "a"), dm.getAs[util.List[String]]("l"))
    // With the key missing, using skips the function and returns the default.
    assertEquals("dflt", dm.using[Int, String]("missing", _.toString, "dflt"))
  }
}

package com.garletia.flatfile.schema.model

import java.util

/**
 * A repeated fixed component whose actual count is given by another value (the control value),
 * named by a path of keys separated by '.' and looked up from the innermost map outward.
 */
trait CountDepends {
  def controlVal: Option[String]

  /** (true, count) when a control value is specified and found, else (false, 0). */
  def getCount(nestedMaps: List[util.Map[String, Object]]): (Boolean, Int) = controlVal match {
    case Some(path) =>
      val steps = path.split('.').toList
      def lookup(map: util.Map[String, Object], rem: List[String]): Option[Object] = rem match {
        case key :: Nil => Option(map.get(key))
        case key :: t => map.get(key) match {
          case m: util.Map[_, _] => lookup(m.asInstanceOf[util.Map[String, Object]], t)
          case _ => None
        }
        case Nil => None
      }
      nestedMaps.view.flatMap(m => lookup(m, steps)).headOption match {
        case Some(n: Number) => (true, n.intValue)
        case Some(s: String) if s.trim.nonEmpty => (true, s.trim.toInt)
        case _ => (false, 0)
      }
    case None => (false, 0)
  }
}

package com.garletia.flatfile.schema.model

/**
 * Usage of a component, known by a one-letter code. userValue is false for usages whose values
 * are not given by the user (unused, ignored).
 */
abstract class Usage(val code: String) {
  def userValue: Boolean = true
}

/**
 * Each usage object passes its one-letter code to Usage.
 */
case object MandatoryUsage extends Usage("M")
case object OptionalUsage extends Usage("O")

object Usage {
  val MandatoryUsage: com.garletia.flatfile.schema.model.MandatoryUsage.type = com.garletia.flatfile.schema.model.MandatoryUsage
  val OptionalUsage: com.garletia.flatfile.schema.model.OptionalUsage.type = com.garletia.flatfile.schema.model.OptionalUsage
  case object ConditionalUsage extends Usage("C")
  case object UnusedUsage extends Usage("U") { override def userValue = false }
  case object IgnoredUsage extends Usage("I") { override def userValue = false }

  def convertUsage(code: String): Usage = code match {
    case MandatoryUsage.code => MandatoryUsage
    case OptionalUsage.code => OptionalUsage
    case ConditionalUsage.code => ConditionalUsage
    case UnusedUsage.code => UnusedUsage
    case IgnoredUsage.code => IgnoredUsage
    case _ => throw new IllegalArgumentException(s"Unknown usage code '$code'")
  }
}

/*
 * Checks that a date or time value in a parsed segment fits the format chosen by a qualifier code.
 * The base class reads element values from a map and, for composites, searches a nested map for
 * the last member with a non-null value. ValidateByDateTime expects two delimited components: the
 * first holds a qualifier code, which is looked up in that element's code set to get a pattern,
 * and the second holds the value checked against it. Patterns containing a hyphen are ranges, and
 * each part is checked for length and then parsed.
 */
package com.garletia.flatfile.schema.model

import java.time.format.DateTimeParseException
import java.util

import com.garletia.flatfile.lexical.formats.utils.DateParser

import scala.collection.immutable.HashMap

abstract class SemanticRule(code: String, components: List[SegmentComponent]) extends Rule(code, components) {

  /**
   * A plain element yields its own map value, which may be null, paired with the component. A
   * composite looks up a nested map under its key and searches that map's members.
   */
  def getElementValue(map : util.Map[String, String], comp : SegmentComponent) : Option[(String, SegmentComponent)] = {
    comp match {
      case base: BaseElementComponent => Option((map.get(base.key), base))
      case base: BaseCompositeComponent =>  getElementFromComposite(map.get(base.key).asInstanceOf[util.Map[String, String]], base.composite)
    }
  }
  /**
   * Members are visited in order, and the last one with a non-null value wins. The result is None
   * when every member is null. A member that throws leaves the result unchanged.
   */
  private def getElementFromComposite(map : util.Map[String, String], composite : Composite) : Option[(String, SegmentComponent)] = {
    var value : Option[(String, SegmentComponent)] = None
    for (elem <- composite.components){
      try{
        getElementValue(map, elem) match {
          case some @ Some(tuple) => if(tuple._1 != null) value = some
          case _ =>
        }
      }catch {
        case e: Exception => DateTimeFormatError(elem)
      }
    }
    value
  }
}

object SemanticRule {

  val ValidateByDateTimeCode = "D"

  case class ValidateByDateTime(comps: List[SegmentComponent], isSchemaCompositeInline: Boolean) extends SemanticRule(ValidateByDateTimeCode, comps) {
      /**
       * Component order matters: the head is the qualifier and the last is the checked value.
       */
      val DateTimeFormatQualifier: SegmentComponent = comps.head
      val DateTimePeriod: SegmentComponent = comps.last

      /**
       * These codes only decide whether the returned error is flagged as a time error.
       */
      final val TIME_FORMATS = HashMap[String, String]("TM" -> "HHmm", "TS" -> "HHmmss", "RTM" -> "HHmm-HHmm")

      def isTimeFormat(code: String): Boolean = {
        TIME_FORMATS.contains(code)
      }

      /**
       * Formats and values are paired by index, so the caller must ensure both arrays have the
       * same length.
       */
      def validateDateTimes(formats: Array[String], dateTimes: Array[String]): Unit = {
        formats.indices.foreach { i =>
          validateDateTime(formats(i), dateTimes(i))
        }
      }

      def validateDateTime(format: String, dateTime: String): Unit = {
        // In java.time, y means year-of-era and u means plain year, so the swap makes the pattern
        // use the plain year.
        val fixedFormat = format.replace('y', 'u') //localDate-java.time.format
        DateParser.resolveDateTime(dateTime, fixedFormat)
      }

      override def verify(map: util.Map[String, Object]): RuleResult = {
        // The rule does not apply, and passes, if there are not exactly two components, a key is
        // missing, or a component is not delimited.
        if (comps.size != 2) {
          NoRuleError
        } else {
          comps.foreach({ comp: SegmentComponent =>
            if (map.containsKey(comp.key) && comp.isInstanceOf[DelimitedElementComponent]) {
              ()
            } else {
              return NoRuleError
            }
          })
          val dateCode: String = map.get(this.DateTimeFormatQualifier.key).toString
          val formatComponent: DelimitedElementComponent = this.DateTimeFormatQualifier.asInstanceOf[DelimitedElementComponent]
          val formatCodeSet: Map[String, Object] = formatComponent.element.codeSet
          // An unknown qualifier code passes without any check.
          if (!formatCodeSet.contains(dateCode)) {
            return NoRuleError
          }
          val format = formatCodeSet.apply(dateCode).asInstanceOf[String]
          val inputDateTime = map.get(this.DateTimePeriod.key).toString

          try {
            // Example: the pattern "HHmm-HHmm" with the value "0800-1730" gives two pairs of
            // length 4 each, which are then parsed. The value "800-1730" fails on length before
            // any parsing.
            if(format.contains("-")){
              val formats = format.split("-")
              val inputDateTimes = inputDateTime.split("-")
              if(formats.size != inputDateTimes.size){
                logger.error(s"The number of dates and formats does not match.")
                return DateTimeFormatError(DateTimePeriod, Some(inputDateTime), isTimeFormat(dateCode))
              }
              formats.indices.foreach{ i =>
                if(formats(i).length != inputDateTimes(i).length){
                  logger.error(s"The date period '${inputDateTimes(i)}' length does not match the format '${formats(i)}' length.")
                  return DateTimeFormatError(DateTimePeriod, Some(inputDateTime), isTimeFormat(dateCode))
                }
              }
              validateDateTimes(formats, inputDateTimes)
            }else{
              if(format.length != inputDateTime.length){
                logger.error(s"The date period '${inputDateTime}' length does not match the format '${format}' length.")
                return DateTimeFormatError(DateTimePeriod, Some(inputDateTime), isTimeFormat(dateCode))
              }
              validateDateTime(format, inputDateTime)
            }
          } catch {
            // Only parse failures become rule errors; any other exception propagates.
            case ex: DateTimeParseException =>
              logger.error("Date validation failed: " + ex.getMessage)
              return DateTimeFormatError(DateTimePeriod, Some(inputDateTime), isTimeFormat(dateCode))
          }
          NoRuleError
        }
      }
  }

}

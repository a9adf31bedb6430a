/*
 * Writes schema-driven fixed-width records. The SchemaWriter superclass walks the segments and
 * calls writeValue for each component, which looks the value up in nested Java maps and emits it
 * through a FlatFileWriter. That writer is built on the output stream from the configured charset,
 * segment terminator and zoned-sign maps. Absent values, skipped components and unused repetitions
 * are padded through the configured missing-value strategy, so records keep their layout. A stack
 * of the maps being written is pushed around each segment and composite so DEPENDING ON counts can
 * be resolved, and one shared handler turns low-level write errors into WriteException.
 */
package com.garletia.flatfile.schema.fixedwidth

import java.io.{ByteArrayOutputStream, OutputStream}
import java.util.Map

import com.garletia.flatfile.lexical.EdiConstants.ItemType
import com.garletia.flatfile.lexical.{ErrorHandler, FlatFileWriter, WriteException}
import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile.lexical.IBM037.replaceCharset
import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.lexical.parameter.Mediator
import com.garletia.flatfile.lexical.settings.FlatFileSettingKeys
import com.garletia.flatfile.schema.{SchemaWriter, UtilityBase}
import com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.strategy.previous.MissingValuesStrategyPreviousBehavior
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.settings.FlatFileSettings

import scala.util.Try

abstract class FlatFileWriterBase(out: OutputStream, val config: FlatFileWriterConfig)
    extends SchemaWriter(new FlatFileWriter(out, replaceCharset(config.charSet), config.segTerm, config.zonedPositiveMap,
      config.zonedNegativeMap), config.enforceRequires, false)
    with UtilityBase {

  /**
   * The cast holds because baseWriter is the FlatFileWriter passed to the superclass constructor
   * above.
   */
  val writer = baseWriter.asInstanceOf[FlatFileWriter]

  /**
   * Takes the missing values of components that redefine an earlier area (those with an offset) when
   * redefinesMissingValuesHandling is set, so that they add nothing to the record.
   */
  val auxiliaryRedefinesWriter = new FlatFileWriter(new ByteArrayOutputStream, replaceCharset(config.charSet),
    config.segTerm, config.zonedPositiveMap, config.zonedNegativeMap)

  /**
   * Only read in writeSimple, for Mediator formats when useMissCharAsDefaultForFill is set.
   */
  private val settings = new FlatFileSettings

  override def ediForm: EdiForm = FlatFile

  /**
   * Stack of the maps being written, innermost first; countOf passes it to getCount so control
   * values can be looked up in enclosing data.
   */
  var nestedMaps: List[Map[String, Object]] = Nil

  /**
   * TOO_SHORT, WRONG_TYPE and INVALID_VALUE always abort the write; TOO_LONG aborts only when
   * trimOut is off; any other condition is ignored.
   */
  val handler = new ErrorHandler {
    def error(typ: TypeFormat, error: ErrorCondition, explain: String): Unit = {
      error match {
        case ErrorCondition.TOO_SHORT | ErrorCondition.WRONG_TYPE | ErrorCondition.INVALID_VALUE =>
          throw new WriteException(explain)
        case ErrorCondition.TOO_LONG =>
          if (!config.trimOut) throw new WriteException(explain)
        case _ =>
      }
    }
  }
  // Both writers share the handler, so values diverted to the auxiliary writer are checked the
  // same way.
  writer.setHandler(handler)
  auxiliaryRedefinesWriter.setHandler(handler)

  /**
   * Value- and segment-level messages name the current segment tag and segment count; structure
   * and group messages give only the count. Fatal errors are logged and thrown, others are logged
   * as warnings and writing continues.
   */
  def handleError(text: String, fatal: Boolean, level: ErrorLevel): Unit = {
    val message = level match {
      case ValueErrorLevel | SegmentErrorLevel =>
        s"$text for segment $segmentTag at index ${baseWriter.getSegmentCount}"
      case StructureErrorLevel | GroupErrorLevel =>
        s"$text at index ${baseWriter.getSegmentCount}"
      case _ => text
    }
    if (fatal) {
      logger.error(message)
      throw new WriteException(message)
    }
    else {
      logger.warn(message)
    }
  }

  /**
   * The map is on the stack only while fun runs, so nested count lookups see exactly the enclosing
   * maps.
   */
  def doWithMap(map: Map[String, Object], fun: (Map[String, Object]) => Unit) = {
    nestedMaps = map :: nestedMaps
    fun(map)
    nestedMaps = nestedMaps.tail
  }

  /**
   * Nothing is written at segment start; the record is closed in finishSegment.
   */
  override def startSegment(segment: Segment): Unit = {}

  override def finishSegment(key: String): Unit = writer.endSegment()

  /**
   * Wrapping super.writeSegment puts the segment's own map on the stack before any of its
   * components are written.
   */
  override def writeSegment(map: JMap[String, _], segment: Segment): Unit = {
    doWithMap(map.asInstanceOf[Map[String, Object]], super.writeSegment(_, segment))
  }

  def writeValue(map: JMap[String, _], typ: ItemType, skip: Boolean, comp: SegmentComponent): Unit = {

    // A nonzero offset marks a component that overlays an earlier area of the record.
    val redefines = comp match {
      case c: FixedElementComponent => c.offset != 0
      case c: FixedCompositeComponent => c.offset != 0
      case _ => false
    }
    // Only strategy-generated missing fills are diverted; real values and component defaults still
    // go to writer.
    val missingOut = if (config.redefinesMissingValuesHandling && redefines) auxiliaryRedefinesWriter else writer

    def writeSimple(value: Any, ec: BaseElementComponent): Unit = {
      val element = ec.element
      val format = element.typeFormat
      // A null value uses the component's fixed value if present, else the strategy: the
      // previous-behaviour strategy supplies a per-format function, other strategies write
      // maxLength copies of their missing character.
      if (value == null) {
        if (ec.value.isDefined) {
          format.write(ec.value.get, writer)
        } else config.missingValueStrategy match {
          case previous: MissingValuesStrategyPreviousBehavior =>
            previous.getMissingCharBehaviorFunctionByElementTypeFormat(format)(missingOut)
          case strategy =>
            missingOut.writeChar(format.maxLength, strategy.getMissingCharByElementTypeFormat(format))
        }
      }
      else format match {
        // With useMissCharAsDefaultForFill a value is written with the missing character as its fill.
        case m: Mediator if config.useMissCharAsDefaultForFill =>
          // The value is written through the format returned by settings for the MISSING_VALUES
          // key instead of through m itself.
          settings.fixWriterParamValue(FlatFileSettingKeys.MISSING_VALUES, m, this).write(value.asInstanceOf[AnyRef], writer)
        case _ => format.write(value.asInstanceOf[AnyRef], writer)
      }
    }

    // Writes missing fill for every repetition of each component, descending into composites, so
    // skipped structures keep their full width.
    def skipComponentList(comps: List[SegmentComponent]): Unit = {
      comps.foreach({ comp =>
        for (i <- 1 to comp.count) {
          comp match {
            case compositeComp: FixedCompositeComponent =>
              skipComponentList(compositeComp.composite.components)
            case elementComp: FixedElementComponent =>
              writeSimple(null, elementComp)
          }
        }
      }
      )
    }

    if (!map.containsKey(comp.key) && comp.usage == Usage.MandatoryUsage) {
      handleMissingValue(s"missing required value '${comp.key}'")
    }

    comp match {
      case fixedComp: FixedCompositeComponent =>
        val composite = fixedComp.composite
        // A composite that takes no user value, or whose key is absent, falls through to filler
        // repetitions below.
        if (fixedComp.usage.userValue && map.containsKey(fixedComp.key)) {
          if (fixedComp.count == 1) {
            doWithMap(getAsMap(fixedComp.key, map), writeCompList(_, typ.nextLevel, incomplete = true, composite.components))
          }
          else {
            val limit = fixedComp.count
            val (specified, actual) = countOf(fixedComp, limit)
            if (actual < 0 || actual > limit) {
              handleError(s"composite repeat count out of range with value $actual", fatal = true, ValueErrorLevel)
            }

            if (actual > 0) {
              if (map.containsKey(fixedComp.key)) {
                val iter = getRequiredMapList(fixedComp.key, map).iterator
                // Extra list entries beyond actual are never read; running short is fatal only
                // when the count came from a control value, otherwise the gap is filled.
                for (i <- 0 until actual) {
                  if (iter.hasNext) {
                    doWithMap(iter.next(), writeCompList(_, typ.nextLevel, incomplete = true, composite.components))
                  } else if (specified) {
                    handleError(s"too few values for '${fixedComp.key}' (found $i, expected $actual)", fatal = true, level = ValueErrorLevel)
                  } else {
                    skipComponentList(fixedComp.comp.components)
                  }
                }
              } else if (fixedComp.usage == Usage.MandatoryUsage) {
                handleMissingValue(s"missing required map value '${fixedComp.key}'")
              }
            }

            // Unused repetitions are filled up to the declared count (past a control value's count
            // only with fillDepending). For example, a count of 5 with 2 actual values writes 3
            // filler repetitions.
            for (i <- actual until fillTo(specified, actual, limit)) {
              skipComponentList(fixedComp.comp.components)
            }
          }
        } else {
          // An absent composite still occupies the repetitions a present one would, written as
          // filler.
          for (i <- 1 to absentCount(fixedComp, fixedComp.count)) {
            skipComponentList(fixedComp.comp.components)
          }
        }

      case fixedElem: FixedElementComponent =>
        if (fixedElem.usage.userValue && map.containsKey(fixedElem.key)) {
          if (fixedElem.count == 1) {
            // A null in the map reaches writeSimple as a missing value and is filled.
            writeSimple(map.get(fixedElem.key), fixedElem)
          }
          else {
            val limit = fixedElem.count
            val (specified, actual) = countOf(fixedElem, limit)
            if (actual < 0 || actual > limit) {
              handleError(s"element repeat count out of range with value $actual", fatal = true, ValueErrorLevel)
            }

            if (actual > 0) {
              val iter = getRequiredList(fixedElem.key, map).iterator
              for (i <- 0 until actual) {
                if (fixedElem.usage.userValue) {
                  if (iter.hasNext) {
                    writeSimple(iter.next(), fixedElem)
                  } else if (specified) {
                    handleError(s"too few values for '${fixedElem.key}' (found $i, expected $actual)", fatal = true, ValueErrorLevel)
                  } else {
                    writeSimple(null, fixedElem)
                  }
                }
                else {
                  writeSimple(null, fixedElem)
                }
              }
            }

            // Same filling rule as for composites: with limit 4 and a control count of 1,
            // fillDepending off writes no filler, on writes 3.
            for (i <- actual until fillTo(specified, actual, limit)) {
              writeSimple(null, fixedElem)
            }
          }
        } else {
          for (i <- 1 to absentCount(fixedElem, fixedElem.count)) {
            writeSimple(null, fixedElem)
          }
        }
    }

  }

  /**
   * Repeat count of a component: without a control value (DEPENDING ON) its full count, else the control value;
   * a control value not found in the data counts as the full count with notTruncateDependingOnWhenSubjectDoesntExist.
   */
  private def countOf(comp: CountDepends, limit: Int): (Boolean, Int) =
    if (comp.controlVal.isEmpty) (false, limit)
    else comp.getCount(nestedMaps) match {
      // Any other result of getCount, including a false flag with the setting off, is returned as
      // is.
      case (false, _) if config.notTruncateDependingOnWhenSubjectDoesntExist => (false, limit)
      case count => count
    }

  // repetitions past a control value's count are filled only with fillDepending
  private def fillTo(specified: Boolean, actual: Int, limit: Int): Int =
    // Without a control value actual already equals limit, so no fillers are added.
    if (specified && !config.fillDepending) actual else limit

  // an absent value takes the filler repetitions a present one would: its control value's count
  private def absentCount(comp: CountDepends, limit: Int): Int = {
    // For example, count 3 with no control value gives 3 filler repetitions; a control count of 1
    // without fillDepending gives 1.
    val (specified, actual) = countOf(comp, limit)
    fillTo(specified, actual, limit)
  }

  /**
   * The index is not used; the sequence's items are written straight from the map.
   */
  def writeTopSection(index: Int, map: Map[String, Object], seq: StructureSequence): Unit = {
    writeSection(map, seq.items)
  }

  /**
   * Fixed-width output has no envelope, so no segment is treated as one.
   */
  def isEnvelopeSegment(segment: Segment): Boolean = false

  /**
   * Subclasses write the full value map, reporting failure through the returned Try.
   */
  def write(map: ValueMap): Try[Unit]

}

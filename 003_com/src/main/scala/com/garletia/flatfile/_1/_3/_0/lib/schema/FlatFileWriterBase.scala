package com.garletia.flatfile._1._3._0.lib.schema

import java.io.OutputStream
import java.util.Map

import com.garletia.flatfile._1._3._0.lib.lexical.EdiConstants.ItemType
import com.garletia.flatfile._1._3._0.lib.lexical.{ErrorHandler, FlatFileWriter, WriteException}
import com.garletia.flatfile._1._3._0.lib.lexical.ErrorHandler.ErrorCondition
import com.garletia.flatfile._1._3._0.lib.lexical.IBM037.replaceCharset
import com.garletia.flatfile._1._3._0.lib.lexical.TypeFormat
import com.garletia.flatfile._1._3._0.lib.schema.fftypes.{FixedWidthFormats, FlatFileFormat}
import com.garletia.flatfile._1._3._0.lib.schema.model._

import scala.util.Try

abstract class FlatFileWriterBase(out: OutputStream, config: FlatFileWriterConfig)
    extends SchemaWriter(new FlatFileWriter(out, replaceCharset(config.charSet), config.segTerm), config.enforceRequires, false)
    with UtilityBase {

  val writer = baseWriter.asInstanceOf[FlatFileWriter]

  /**
   * A missing-value character of '0' is handled separately: zero-fill types get a numeric 0, and
   * every other type is padded with spaces.
   */
  val missZero = config.missChar == '0'

  val missChar = if (missZero) ' ' else config.missChar

  var nestedMaps: List[Map[String, Object]] = Nil

  // Only length and type problems are escalated. TOO_LONG is fatal only when trimOut is off, and
  // all other conditions are ignored.
  writer.setHandler(new ErrorHandler {
    def error(typ: TypeFormat, error: ErrorCondition, explain: String): Unit = {
      error match {
        case ErrorCondition.TOO_SHORT | ErrorCondition.WRONG_TYPE | ErrorCondition.INVALID_VALUE =>
          throw new WriteException(explain)
        case ErrorCondition.TOO_LONG =>
          if (!config.trimOut) throw new WriteException(explain)
        case _ =>
      }
    }
  })

  def handleError(text: String, fatal: Boolean, level: ErrorLevel): Unit = {
    val message = level match {
      case ValueErrorLevel | SegmentErrorLevel =>
        // The index is the writer's segment count at the time the error is reported.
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
   * The map stays on the nestedMaps stack only while fun runs, so getCount can be given the chain
   * of enclosing maps, innermost first.
   */
  def doWithMap(map: Map[String, Object], fun: (Map[String, Object]) => Unit) = {
    nestedMaps = map :: nestedMaps
    fun(map)
    nestedMaps = nestedMaps.tail
  }

  override def startSegment(segment: Segment): Unit = {}

  override def finishSegment(key: String): Unit = {}

  override def writeSegment(map: Map[String, Object], segment: Segment): Unit = {
    doWithMap(map, super.writeSegment(_, segment))
  }

  def writeValue(map: Map[String, Object], typ: ItemType, skip: Boolean, comp: SegmentComponent): Unit = {

    def writeSimple(value: Any, ec: BaseElementComponent): Unit = {
      val element = ec.element
      val format = element.typeFormat
      if (value == null) {
        if (ec.value.isDefined) {
          format.write(ec.value.get, writer)
        } else if (element.typeFormat.asInstanceOf[FlatFileFormat].isBinary || (missZero && FixedWidthFormats.zeroFillMissings.contains(format.typeCode))) {
          format.write(0, writer);
        }
        else {
          // Padding to the full maxLength keeps every later field at its fixed column.
          writer.writeChar(format.maxLength, missChar)
        }
      }
      else {
        format.write(value, writer)
      }
    }

    // Each repetition is filled with missing-value output, recursing into composites, so skipped
    // data still takes its full fixed width.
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
        if (fixedComp.usage.userValue && map.containsKey(fixedComp.key)) {
          if (fixedComp.count == 1) {
            doWithMap(getAsMap(fixedComp.key, map), writeCompList(_, typ.nextLevel, incomplete = true, composite.components))
          }
          else {
            val limit = fixedComp.count
            val (specified, actual) = fixedComp.getCount(nestedMaps)
            // A repeat count outside 0..limit is fatal, so the loops below always run within the
            // declared count.
            if (actual < 0 || actual > limit) {
              handleError(s"composite repeat count out of range with value $actual", fatal = true, ValueErrorLevel)
            }

            if (actual > 0) {
              if (map.containsKey(fixedComp.key)) {
                val iter = getRequiredMapList(fixedComp.key, map).iterator
                for (i <- 0 until actual) {
                  if (iter.hasNext) {
                    doWithMap(iter.next().asInstanceOf[Map[String, Object]], writeCompList(_, typ.nextLevel, incomplete = true, composite.components))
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

            // Unused repetitions are filled up to the declared count. For example, a count of 5
            // with 2 actual values writes 3 filler repetitions.
            for (i <- actual until limit) {
              skipComponentList(fixedComp.comp.components)
            }
          }
        } else {
          for (i <- 1 to fixedComp.count) {
            skipComponentList(fixedComp.comp.components)
          }
        }

      case fixedElem: FixedElementComponent =>
        if (fixedElem.usage.userValue && map.containsKey(fixedElem.key)) {
          if (fixedElem.count == 1) {
            writeSimple(map.get(fixedElem.key), fixedElem)
          }
          else {
            val limit = fixedElem.count
            val (specified, actual) = fixedElem.getCount(nestedMaps)
            if (actual < 0 || actual > limit) {
              handleError(s"element repeat count out of range with value $actual", fatal = true, InterchangeErrorLevel)
            }

            if (actual > 0) {
              val iter = getRequiredList(fixedElem.key, map).iterator
              for (i <- 0 until actual) {
                if (fixedElem.usage.userValue) {
                  if (iter.hasNext) {
                    writeSimple(iter.next(), fixedElem)
                  } else if (specified) {
                    handleError(s"too few values for '${fixedElem.key}' (found $i, expected $actual)", fatal = true, InterchangeErrorLevel)
                  } else {
                    writeSimple(null, fixedElem)
                  }
                }
                else {
                  writeSimple(null, fixedElem)
                }
              }
            }

            for (i <- actual until limit) {
              writeSimple(null, fixedElem)
            }
          }
        } else {
          for (i <- 1 to fixedElem.count) {
            writeSimple(null, fixedElem)
          }
        }
    }

  }

  def writeTopSection(index: Int, map: Map[String, Object], seq: StructureSequence): Unit = {
    writeSection(map, seq.items)
  }

  def isEnvelopeSegment(segment: Segment): Boolean = false

  def write(map: Map[String, Object]): Try[Unit]

}

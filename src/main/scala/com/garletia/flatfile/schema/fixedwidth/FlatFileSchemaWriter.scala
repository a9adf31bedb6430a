/*
 * Writes value maps as fixed-width flat-file output. FlatFileWriterConfig turns its flags into
 * zoned-decimal sign maps and a missing-value strategy. Two writers built on FlatFileWriterBase
 * handle the data: one writes a whole structure, the other a list of records for one segment. Each
 * write reads its data under dataKey and logs any failure that is not a WriteException, then wraps
 * it in one. A finally block closes the auxiliary redefines writer and then the writer itself.
 */
package com.garletia.flatfile.schema.fixedwidth

import java.io._
import java.nio.charset.Charset

import com.garletia.flatfile.lexical.WriteException
import com.garletia.flatfile.schema.SchemaJavaValues._
import com.garletia.flatfile.schema.fftypes.ZonedFormat
import com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.provider.FactoryProvider
import com.garletia.flatfile.schema.model._

import scala.util.Try

case class FlatFileWriterConfig(enforceRequires: Boolean,
                                charSet: Charset,
                                segTerm: String,
                                missChar: Char,
                                trimOut: Boolean,
                                zonedStrict: Boolean,
                                fillDepending: Boolean,
                                expectedBehavior: Boolean = false,
                                notTruncateDependingOnWhenSubjectDoesntExist: Boolean = false,
                                useMissCharAsDefaultForFill: Boolean = false,
                                redefinesMissingValuesHandling: Boolean = false) {

  //Instance properties
  val (zonedPositiveMap, zonedNegativeMap) =
    // zonedStrict picks the strict or modified pair of positive and negative zoned maps once, when
    // the config is built.
    if (zonedStrict)
      (ZonedFormat.toZonedStrictPositiveMap, ZonedFormat.toZonedStrictNegativeMap)
    else (ZonedFormat.toZonedModifiedPositiveMap, ZonedFormat.toZonedModifiedNegativeMap)

  //Missing Values Factories
  private val missingValueStrategyFactory = FactoryProvider.getFactory(expectedBehavior)

  /**
   * The strategy depends on both missChar and the factory that expectedBehavior selects.
   */
  val missingValueStrategy = missingValueStrategyFactory.getMissingValueStrategyByConfig(missChar)
}

class FlatFileStructureWriter(out: OutputStream, structure: Structure, config: FlatFileWriterConfig)
    extends FlatFileWriterBase(out, config) {

  /**
   * The outer Try turns any exception thrown here, rethrown or wrapped, into a Failure result.
   */
  override def write(map: ValueMap): Try[Unit] = Try {
    try {
      val datamap = getRequiredValueMap(dataKey, map)
      // Every heading sequence is written from the same data map.
      structure.heading.foreach((seq) => writeTopSection(0, datamap, seq))
    } catch {
      case e: WriteException => {
        throw e
      }
      case t: Throwable => {
        logger.error(t.getMessage, t)
        throw new WriteException("Writer error: " + t.getMessage, t)
      }
    } finally {
      // If the auxiliary close throws, close() is skipped, and the error is dropped so it cannot
      // replace the write result.
      try {
        auxiliaryRedefinesWriter.close()
        close()
      } catch {
        case _: Throwable => {}
      }
    }
  }

}

class FlatFileSegmentWriter(out: OutputStream, segment: Segment, config: FlatFileWriterConfig)
    extends FlatFileWriterBase(out, config) {

  override def write(map: ValueMap): Try[Unit] = Try {
    try {
      val data = getRequiredMapList(dataKey, map)
      // Each map in the list is written as one instance of segment.
      foreachMapInList(data, writeSegment(_, segment))
    } catch {
      case e: WriteException => {
        throw e
      }
      case t: Throwable => {
        logger.error(t.getMessage, t)
        throw new WriteException("Writer error: " + t.getMessage, t)
      }
    } finally {
      try {
        auxiliaryRedefinesWriter.close()
        close()
      } catch {
        case _: Throwable => {}
      }
    }
  }

}

/*
 * Writes a TRADACOMS interchange from a nested value map: an STX segment, then one MHD…MTR message
 * per structure value, then an END segment. write drives the order: it installs the error handler,
 * reads the STX and file maps, sorts the schema structures by group, calls init, writes each
 * message through writeTradacomsStructure, then calls term and close. messageCount and
 * messageSegmentCount are mutable state shared by these methods, and startSegment bumps the
 * segment count for every segment written. Any failure surfaces as a failed Try.
 */
package com.garletia.flatfile.schema.tradacoms

import java.io.OutputStream
import java.nio.charset.Charset
import java.time.LocalDate

import com.garletia.flatfile.lexical.{ErrorHandler, TypeFormat, WriteException}
import com.garletia.flatfile.lexical.tradacoms.TradacomsWriter
import com.garletia.flatfile.schema.{DelimiterSchemaWriter, UtilityBase}
import com.garletia.flatfile.schema.model._

import scala.util.Try

/**
 * enforceRequires goes to the base schema writer, while suffix and charSet go to the lexical
 * TradacomsWriter.
 */
case class TradacomsWriterConfig(
    enforceRequires: Boolean,
    suffix: String,
    charSet: Charset
)

case class TradacomsSchemaWriter(out: OutputStream, schema: EdiSchema, config: TradacomsWriterConfig)
    extends DelimiterSchemaWriter(new TradacomsWriter(out, config.charSet, config.suffix), config.enforceRequires, false)
    with UtilityBase {

  import TradacomsSchemaDefs._

  override def ediForm = TradacomsForm

  case object TradacomsWriterErrorHandler extends ErrorHandler {

    /**
     * Length, type and invalid-value conditions from the lexical writer become a WriteException.
     * All other conditions are ignored.
     */
    def error(typ: TypeFormat, error : ErrorHandler.ErrorCondition, explain: String): Unit = {
      // $COVERAGE-OFF$
      error match {
        case ErrorHandler.ErrorCondition.TOO_LONG | ErrorHandler.ErrorCondition.TOO_SHORT |
             ErrorHandler.ErrorCondition.WRONG_TYPE | ErrorHandler.ErrorCondition.INVALID_VALUE =>
          throw new WriteException(explain)
        case _ => // Nothing for other errors
      }
      // $COVERAGE-ON$
    }
  }

  /**
   * The cast holds because the constructor hands a TradacomsWriter to the base class.
   */
  val writer : TradacomsWriter = this.baseWriter().asInstanceOf[TradacomsWriter]

  // ----------------------------------------------------------------------------------
  // Unique Values
  // ----------------------------------------------------------------------------------

  var messageSegmentCount : Int = 0
  /**
   * Incremented once per message. It supplies the MHD reference number and the END message count.
   */
  var messageCount : Int = 0

  // ----------------------------------------------------------------------------------
  // Envelope and General Methods
  // ----------------------------------------------------------------------------------

  def writeTopSection(index : Int, map : ValueMap, seq : StructureSequence) : Unit = {
    // There is no wrapper for Tradacoms messages
    writeSection(map, seq.items.tail)
  }

  /**
   * Fills in missing STX values in the caller's map itself, then writes STX. The default date
   * packs the two-digit year, month and day as YYMMDD in one Int. Any time value is dropped
   * whenever the date is defaulted.
   */
  def init(props: ValueMap): Unit = {

    // $COVERAGE-OFF$
    if (!props.containsKey(stxSyntaxRulesKey)) {
      props.put(stxSyntaxRulesKey, "ANA")
    }
    if (!props.containsKey(stxSyntaxVersionKey)) {
      props.put(stxSyntaxVersionKey, Int.box(1))
    }
    if (!props.containsKey(stxDateKey)) {
      val now = LocalDate.now()
      val number = (now.getYear % 100) * 10000 + now.getMonthValue * 100 + now.getDayOfMonth
      props.put(stxDateKey, Int.box(number))
      props.remove(stxTimeKey)
    }
    // $COVERAGE-ON$
    writeSegment(props, segSTX)
  }

  /**
   * END carries the number of messages written, so this must run after every
   * writeTradacomsStructure call.
   */
  def term: Unit = {
    val map = new java.util.HashMap[String, Any]
    map.put(endMsgCountKey, messageCount)
    writeSegment(map, segEND)
  }

  def isEnvelopeSegment(segment: Segment): Boolean = TradacomsForm.isEnvelopeSegment(segment.tag)

  /**
   * Every segment passes through here, including MHD and MTR, so the message segment count covers
   * the whole message.
   */
  override def startSegment(segment: Segment): Unit = {
    messageSegmentCount = messageSegmentCount+1
    super.startSegment(segment)
  }

  // Returns a list of the structures order by their 'taxonomy' position
  private def orderedStructures : List[Structure] = {
    // A structure without a group aborts the write. Groups are compared as strings, so group "10"
    // sorts before "2".
    val orderList : List[(String,Structure)] = schema.structures.values.map(s => {
      s.group match {
        case Some(g) =>
          (g,s)
        case _ => throw new WriteException(s"Missing required class for structure '${s.ident}'")
      }
    }).toList
    orderList.sortBy(rec => rec._1).map(rec => rec._2)
  }

  private def writeTradacomsStructure(map : ValueMap, struct : Structure) : Unit = {
    val mhdMap = new java.util.HashMap[String, Any]
    messageCount = messageCount + 1
    mhdMap.put(mhdMsgRefKey, messageCount)
    mhdMap.put(mhdMsgTypeKey, struct.ident)
    // The version is the part of the name after fileNameLength+1 characters. A non-numeric rest
    // throws NumberFormatException.
    mhdMap.put(mhdMsgVersionKey, Integer.valueOf(struct.name.substring(TradacomsSchemaDefs.fileNameLength + 1)))

    // Reset just before MHD so that MHD is counted. With MHD plus 3 body segments the counter is
    // 4, and MTR gets 5 to include itself.
    messageSegmentCount = 0
    writeSegment(mhdMap, segMHD)

    // There is no concept of a wrapper, so the heading is written from the message's value map
    writeSection(map,struct.heading.get.items)

    val mtrMap = new java.util.HashMap[String, Any]
    mtrMap.put(mtrNumSegsKey, messageSegmentCount+1)
    writeSegment(mtrMap, segMTR)
  }

  def write(rootMap : ValueMap) : Try[Unit] = Try {
    try {
      writer.setHandler(TradacomsWriterErrorHandler)

      val stxMap = getRequiredValueMap(stxKey, rootMap)
      // The structure id names the entry of rootMap that holds the per-message values.
      val msgType : String = getRequiredString(com.garletia.flatfile.schema.SchemaJavaValues.structureId, rootMap)

      val fileMap = getRequiredValueMap(msgType, rootMap)
      // Sorting before init means a missing group fails before any segment is written.
      val structs : List[Structure] = orderedStructures
      init(stxMap)

      structs.foreach(struct => {
        struct.ident match {
          // Structures in group "2" take a list, and each map in it becomes a separate message.
          // All other structures take a single map.
          case ident if (struct.group.get == "2") =>
            if(fileMap.containsKey(ident) == true) {
                val list = getRequiredMapList(ident, fileMap)
                val iter = list.iterator()
                while(iter.hasNext()){
                  writeTradacomsStructure(iter.next(), struct)
                }
            } else {
              throw new WriteException(s"Missing required message value '$ident'")
            }
          case ident =>
            if(fileMap.containsKey(ident) == true) {
              writeTradacomsStructure(getRequiredValueMap(ident, fileMap), struct)
            } else {
              throw new WriteException(s"Missing required message value '$ident'")
            }
        }
      })
      term
      // A failure to flush or close the output fails the write.
      close()
    }
    // $COVERAGE-OFF$
    catch {
      // A WriteException is rethrown unchanged. Any other throwable goes to handleException at
      // interchange level.
      case e : WriteException =>
        throw e
      case t : Throwable =>
        handleException("Writer error ",t, InterchangeErrorLevel)
    }
    finally {
      // This runs after the normal close too, and errors from this second close are swallowed so
      // they cannot replace the outcome.
      try { close() } catch {case _: Throwable => }
    }
    // $COVERAGE-ON$
  }
}

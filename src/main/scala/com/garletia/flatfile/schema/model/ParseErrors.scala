package com.garletia.flatfile.schema.model

/**
 * Structure errors a parser reports for a segment.
 */
object ComponentErrors {
  sealed abstract class ComponentError(val text: String)
  case object MissingRequired extends ComponentError("required segment missing")
  case object UnknownSegment extends ComponentError("unknown segment")
  case object OutOfOrderSegment extends ComponentError("segment out of order")
  case object UnusedSegment extends ComponentError("unused segment present")
  case object TooManyRepetitions extends ComponentError("too many repetitions of segment")
  case object TooManyLoops extends ComponentError("too many repetitions of loop")
}

/**
 * Whether the parser goes on to parse the segment an error was reported for.
 */
object ErrorStates {
  sealed abstract class ErrorState
  case object WillParse extends ErrorState
  case object WontParse extends ErrorState
}

/**
 * Level of the data a writer error belongs to.
 */
sealed abstract class ErrorLevel
case object ValueErrorLevel extends ErrorLevel
case object SegmentErrorLevel extends ErrorLevel
case object StructureErrorLevel extends ErrorLevel
case object GroupErrorLevel extends ErrorLevel
case object InterchangeErrorLevel extends ErrorLevel

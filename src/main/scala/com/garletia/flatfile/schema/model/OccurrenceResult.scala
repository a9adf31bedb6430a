package com.garletia.flatfile.schema.model

/**
  * The result of checking the number of occurrences of a given level
  */
sealed trait OccurrenceResult

/**
  * A problem occurred during occurrence count
  * @param comp the component whose occurrence count is in error
  */
abstract class OccurrenceError(val comp: SegmentComponent) extends OccurrenceResult

/**
  * Occurrences are ok
  */
object NoOccurrenceError extends OccurrenceResult

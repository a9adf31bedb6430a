package com.garletia.flatfile.schema

/**
 * Keys of the data maps that parsers return and writers take, shared with Java callers.
 */
object SchemaJavaValues {
  val dataKey = "Data"
  val delimiterCharacters = "Delimiters"
  val errorListKey = "Errors"
  val functionalAcksGenerated = "FunctionalAcksGenerated"
  val groupKey = "Group"
  val interchangeAcksGenerated = "InterchangeAcksGenerated"
  val interchangeAcksReceived = "InterchangeAcksReceived"
  val interchangeAcksToSend = "InterchangeAcksToSend"
  val interchangeKey = "Interchange"
  val structureDetail = "Detail"
  val structureHeading = "Heading"
  val structureId = "Id"
  val structureName = "Name"
  val structureSchema = "Schema"
  val structureSummary = "Summary"
}

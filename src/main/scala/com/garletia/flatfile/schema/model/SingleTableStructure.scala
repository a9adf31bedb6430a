package com.garletia.flatfile.schema.model

/**
 * Schema layout singleton passing true, false, false, used by FlatFile.
 */
case object SingleTableStructure      extends SchemaLayout(true, false, false)

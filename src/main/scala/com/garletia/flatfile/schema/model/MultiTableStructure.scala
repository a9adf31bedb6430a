package com.garletia.flatfile.schema.model

/**
 * Schema layout singleton passing true, true, false as its flags.
 */
case object MultiTableStructure       extends SchemaLayout(true, true, false)

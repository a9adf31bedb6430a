package com.garletia.flatfile.schema.model

/**
 * Schema layout singleton passing true for all three flags.
 */
case object MultiAreaStructure        extends SchemaLayout(true, true, true)

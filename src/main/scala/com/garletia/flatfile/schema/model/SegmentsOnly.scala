package com.garletia.flatfile.schema.model

/**
 * Schema layout singleton passing false for all three flags, used by Copybook and FixedWidth.
 */
case object SegmentsOnly              extends SchemaLayout(false, false, false)

package com.garletia.flatfile.schema.model

/**
 * How a form lays out its schemas: with structures at all, sectioned into heading, detail and
 * summary, and with areas.
 */
class SchemaLayout(val structures: Boolean, val sectioned: Boolean, val areas: Boolean)

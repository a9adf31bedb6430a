/*
 * A singleton whose members all come from UsageFormat, adding none of its own.
 */
package com.garletia.flatfile._1._3._0.lib.schema.tools

object BinaryUsage extends UsageFormat

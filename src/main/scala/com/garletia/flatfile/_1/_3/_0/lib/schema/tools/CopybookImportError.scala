package com.garletia.flatfile._1._3._0.lib.schema.tools

/*
 * Result of Copybook import
 */
case class CopybookImportError(error: Boolean, line: Int, message: String, fullText: String)

/*
 * Holds the fixed-width parsing options given to both parser classes.
 */
package com.garletia.flatfile.schema.fixedwidth

case class FlatFileParserConfig(enforceRequires: Boolean, terminated: Boolean, longOk: Boolean, shortOk: Boolean, missChar: Int)

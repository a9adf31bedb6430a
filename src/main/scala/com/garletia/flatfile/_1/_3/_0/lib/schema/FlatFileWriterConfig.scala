/*
 * Immutable case class bundling five writer settings: two Booleans, a Charset, a String and a
 * Char.
 */
package com.garletia.flatfile._1._3._0.lib.schema

import java.nio.charset.Charset

case class FlatFileWriterConfig (enforceRequires: Boolean, charSet: Charset, segTerm: String, missChar : Char, trimOut: Boolean)

/*
 * Settings for a writer: a requires-enforcement flag, a suffix string and a character set.
 */
package com.garletia.flatfile._1._3._0.lib.schema
import java.nio.charset.Charset

case class TradacomsWriterConfig(
    enforceRequires: Boolean,
    suffix: String,
    charSet: Charset
)

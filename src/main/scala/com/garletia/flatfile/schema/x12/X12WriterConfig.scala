package com.garletia.flatfile.schema.x12

import java.nio.charset.Charset

import com.garletia.flatfile.lexical.x12.X12Constants.CharacterRestriction

/**
 * Writer settings. enforceRequires reports missing required values; validate tells the caller to keep
 * the output back until the write has succeeded; subChar -1 = none; delims = data, component,
 * repetition ('U' = none) separators and segment terminator; suffix is written after each terminator.
 */
case class X12WriterConfig(enforceRequires: Boolean, validate: Boolean, stringChars: CharacterRestriction,
  subChar: Int, charSet: Charset, delims: String, suffix: String)

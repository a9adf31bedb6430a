package com.garletia.flatfile.schema.x12

import java.nio.charset.Charset

import com.garletia.flatfile.lexical.x12.X12Constants.CharacterRestriction

/**
 * Writer settings. validate checks the data against the schema before it is written (errors end the
 * write); subChar -1 = none; delims = data, component, repetition ('U' = none) separators and segment
 * terminator; suffix is written after each segment terminator.
 */
case class X12WriterConfig(enforceRequires: Boolean, validate: Boolean, stringChars: CharacterRestriction,
  subChar: Int, charSet: Charset, delims: String, suffix: String)

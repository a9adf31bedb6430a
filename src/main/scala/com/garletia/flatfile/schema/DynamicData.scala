/*
 * Bundles raw bytes with their charset and two character-to-character lookup tables.
 */
package com.garletia.flatfile.schema

import java.nio.charset.Charset

/**
 * Equality and hashing compare the byte array by reference, not by contents.
 */
case class DynamicData(bytes: Array[Byte], charset: Charset, zonedPos: Map[Char, Char], zonedNeg: Map[Char, Char])

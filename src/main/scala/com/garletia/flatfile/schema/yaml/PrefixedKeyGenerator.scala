/*
 * Keys fields through StructureComponent.componentKey and keeps no per-level state.
 */
package com.garletia.flatfile.schema.yaml

import com.garletia.flatfile.schema.model.{SegmentPosition, StructureComponent}

/** Implements `StructKeyGenerator` by generating fields as described in `StructureComponent.componentKey`.
  */
object PrefixedKeyGenerator extends StructKeyGenerator {
  def structKey(ident: String, pos: SegmentPosition, group: Boolean): String = {
    // Group identifiers starting with a digit stay as they are; the size check stops head failing
    // on an empty identifier.
    if (group && ident.size > 0 && ident.head.isDigit) { ident }
    else {
      StructureComponent.componentKey(ident, pos)
    }
  }

  def pushLevel(): Unit = {}
  def popLevel(): Unit = {}
}

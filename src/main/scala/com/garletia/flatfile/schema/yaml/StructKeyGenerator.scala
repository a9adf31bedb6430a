package com.garletia.flatfile.schema.yaml

import com.garletia.flatfile.schema.model.SegmentPosition

/** A policy for generating unique field keys for structs. */
trait StructKeyGenerator {
  def structKey(ident: String, pos: SegmentPosition, group: Boolean): String
  /**
   * Brackets a nested scope. IdentKeyGenerator counts idents separately per scope.
   */
  def pushLevel(): Unit
  def popLevel(): Unit
}

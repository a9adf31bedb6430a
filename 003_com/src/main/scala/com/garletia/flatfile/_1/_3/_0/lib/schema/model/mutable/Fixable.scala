package com.garletia.flatfile._1._3._0.lib.schema.model.mutable

import com.garletia.flatfile._1._3._0.lib.schema.model.EdiForm

trait Fixable[T] {
  def build(form: EdiForm): T
  /**
   * By default, each fix call builds a new instance from the current state.
   */
  def fix(form: EdiForm): T = build(form)
}

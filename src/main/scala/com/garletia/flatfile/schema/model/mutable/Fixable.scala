/*
 * Implementers supply build; fix by default just delegates to it.
 */
package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model.EdiForm

trait Fixable[T] {
  def build(form: EdiForm): T
  def fix(form: EdiForm): T = build(form)
}

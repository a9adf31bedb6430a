package com.garletia.flatfile.schema.model.mutable

import com.garletia.flatfile.schema.model.EdiForm

/**
 * Fixes to one shared instance per form, so a definition used in several places builds once.
 */
trait UniqueFixable[T] extends Fixable[T] {
  @transient private var fixed: Option[(EdiForm, T)] = None

  override def fix(form: EdiForm): T = fixed match {
    case Some((f, t)) if f eq form => t
    case _ =>
      val t = build(form)
      fixed = Some((form, t))
      t
  }
}

package com.garletia.flatfile.schema

package object tradacoms {
  /** The TRADACOMS form: one instance, the model's. */
  val TradacomsForm: model.Tradacoms.type = model.Tradacoms
}

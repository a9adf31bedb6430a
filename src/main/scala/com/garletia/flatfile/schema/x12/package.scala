package com.garletia.flatfile.schema

/** The X12 forms under the names the X12 code uses: the same objects as the model's. */
package object x12 {
  val HIPAAForm: model.HIPAA.type = model.HIPAA
  val X12Form: model.X12.type = model.X12
}

package com.garletia.flatfile.schema.x12

import com.garletia.flatfile.schema.model.{EdiForm, EdiFormConverter}

/** Reads the form of an X12 or HIPAA schema. */
object X12FormConverter extends EdiFormConverter {
  def convertEdiForm(value: String): EdiForm = value match {
    case X12Form.text => X12Form
    case HIPAAForm.text => HIPAAForm
    case _ => throw new IllegalArgumentException("Unknown X12 form " + value)
  }
}

/*
 * Runs four schema steps in order, each reading a subdirectory of args(0) and writing into a
 * subdirectory of args(1).
 */
package com.garletia.flatfile.schema.convert

import com.garletia.flatfile.schema.copy.EslSchemaCopy

object ConvertBoth {

  /**
   * Fewer than two arguments throw ArrayIndexOutOfBoundsException.
   */
  def main(args: Array[String]): Unit = {
    val x12args: Array[String] = Array(args(0) + "/x12", args(1) + "/x12")
    X12TablesConverter.main(x12args)
    val hipaaargs: Array[String] = Array(args(0) + "/hipaa", args(1) + "/hipaa")
    HipaaTablesConverter.main(hipaaargs)
    // The vics and ucs copies write into the x12 output directory, after the X12 conversion.
    val vicsargs: Array[String] = Array(args(0) + "/vics", args(1) + "/x12")
    EslSchemaCopy.main(vicsargs)
    val ucsargs: Array[String] = Array(args(0) + "/ucs", args(1) + "/x12")
    EslSchemaCopy.main(ucsargs)
  }
}

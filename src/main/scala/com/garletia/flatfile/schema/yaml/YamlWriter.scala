package com.garletia.flatfile.schema.yaml

import java.io.Writer

import com.garletia.flatfile.schema.convert.YamlWriterForX12
import com.garletia.flatfile.schema.model.EdiSchema

/** Writes a schema as YAML, in the layout YamlReader reads. */
object YamlWriter {
  def write(schema: EdiSchema, imports: Array[String], writer: Writer): Unit = {
    YamlWriterForX12.write(schema, imports, writer, false)
    writer.write('\n')
    writer.flush()
  }
}

package com.garletia.flatfile.schema.convert

import java.io.Writer

import com.garletia.flatfile.schema.yaml.YamlFormatter

/** The YAML formatter YamlWriterForX12 writes with. */
class YamlFormatterForX12(writer: Writer) extends YamlFormatter(writer)

package com.garletia.flatfile._1._3._0.lib.schema.tools

import java.io._
import java.nio.charset.Charset
import java.util

import com.garletia.flatfile._1._3._0.lib.schema.model.EdiSchema
import org.yaml.snakeyaml._1._15.shade.{Yaml, DumperOptions}
import org.yaml.snakeyaml._1._15.shade.constructor.SafeConstructor

object YamlSupport {
  def writeMap(map: util.Map[String, Any], writer: Writer): Unit = {
    val yaml = new Yaml(new EdiRepresenter, new DumperOptions)
    yaml.dump(map, writer)
  }

  def readMap(is: InputStream, charset: Charset): util.Map[String, Any] = {
    // SafeConstructor builds only standard YAML types (maps, lists, scalars) and never arbitrary
    // Java objects named by tags.
    val yaml = new Yaml(new SafeConstructor)
    // The cast is unchecked: a root that is not a mapping throws ClassCastException, and an empty
    // document yields null.
    yaml.load(new InputStreamReader(is, charset)).asInstanceOf[util.Map[String, Any]]
  }

  def readMap(text: String, schema: EdiSchema) : util.Map[String, Any] = {
    // Unlike the stream variant, values are built by EdiConstructor for the given schema.
    val yaml = new Yaml(new EdiConstructor(schema))
    yaml.load(new StringReader(text)).asInstanceOf[util.Map[String, Any]]
  }
}

package com.garletia.flatfile.schema.tools

import java.io._
import java.nio.charset.Charset
import java.util

import org.yaml.snakeyaml.{Yaml, DumperOptions}
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.{Represent, Representer}

/**
 * Writes data maps as plain YAML: exact decimals as plain numbers, and objects that are not
 * collections, numbers or text (parse errors and the like) as their text.
 */
class EdiRepresenter extends Representer {
  private val asText = new Represent {
    def representData(data: AnyRef): org.yaml.snakeyaml.nodes.Node = data match {
      case d: java.math.BigDecimal => representScalar(Tag.FLOAT, d.toPlainString)
      case other => representScalar(Tag.STR, other.toString)
    }
  }
  representers.put(classOf[java.math.BigDecimal], asText)
  representers.put(null, asText)
}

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
}

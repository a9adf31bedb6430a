package com.garletia.flatfile.schema.tools

import java.io.{File, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.{Map => JavaMap}

import com.garletia.flatfile.schema.model.{EdiFormConverter, EdiSchema}
import com.garletia.flatfile.schema.yaml.YamlReader

/**
 * Round-trip harness of one standard: parse a document, prepare the result for output, print it
 * again and print the acknowledgment.
 */
abstract class DocumentTest(val schema: EdiSchema) {
  def parse(is: InputStream): JavaMap[String, Object]
  def prepareOutput(map: JavaMap[String, Object]): Unit
  def printDoc(map: JavaMap[String, Object]): String
  def printAck(map: JavaMap[String, Object]): String
}

object DocumentTest {
  /** Load a schema from a file or class path resource. */
  def loadSchema(path: String, converter: EdiFormConverter): EdiSchema = try {
    val source = YamlReader.findSchema(path)
    try new YamlReader(converter).loadYaml(new InputStreamReader(source.input, "UTF-8"), source.prefixPaths)
    finally source.input.close()
  } catch {
    case e: Exception => throw new RuntimeException("Could not load schema file " + path, e)
  }

  /** The text of a file, one character a byte. */
  def readAsString(path: String): String = {
    val file = new File(path)
    if (!file.isFile) throw new IllegalArgumentException("Path " + path + " not found")
    new String(Files.readAllBytes(file.toPath), StandardCharsets.ISO_8859_1)
  }

  def stripLineBreaks(text: String): String = text.filter(c => c != '\r' && c != '\n')
}

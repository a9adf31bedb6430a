package com.garletia.flatfile.schema.convert

import java.io.{File, FileWriter}

import com.garletia.flatfile.schema.convert.HipaaTablesConverter._
import com.garletia.flatfile.schema.model.{EdiSchema, EdiSchemaVersion}
import com.garletia.flatfile.schema.model.mutable.Structure
import com.garletia.flatfile.schema.x12.{X12Form, X12FormConverter}
import com.garletia.flatfile.schema.yaml.YamlReader

import scala.collection.immutable.TreeMap

// Convert X12 standard table data to schema YAML format

object X12TablesConverter {

  /**
   * Arguments are the input base directory and the output directory. Each version directory of the
   * input holds the standard tables of all the sets of that version, in the files HipaaTablesConverter
   * reads less the implementation data (condetl.txt, context.txt, nesting.txt). Each set is written
   * to <version>/<set>.esl with its segments, composites and elements (X12 keys, heading, detail and
   * summary), listed in versions.txt, and read back.
   */
  def main(args: Array[String]): Unit = {
    val basedir = new File(args(0))
    println(basedir.getAbsolutePath)
    val yamldir = new File(args(1))
    clearOutput(yamldir)
    val yamlrdr = new YamlReader(X12FormConverter)
    val versionWriter = new FileWriter(new File(yamldir, "versions.txt"))
    for (version <- basedir.listFiles.filter(_.isDirectory).sortBy(_.getName)) {
      println("Processing " + version.getName)
      val schemaVersion = EdiSchemaVersion(X12Form, version.getName)
      versionWriter.write("Version " + version.getName + ":\n")
      val (segRules, compRules, codeSets) = parseFreeform(fileInput(version, freeFormName))
      val elemNames = nameMap(fileInput(version, elementHeadersName))
      val elemDefs = defineElements(version, elemNames, codeSets)
      val compNames = nameMap(fileInput(version, compositeHeadersName))
      val compGroups = gatherGroups(compositeDetailsName, fileInput(version, compositeDetailsName), 4, None)
      val compDefs = defineComposites(elemNames, elemDefs, compNames, compGroups, compRules, X12Form)
      val segNames = nameMap(fileInput(version, segmentHeadersName))
      val segGroups = gatherGroups(segmentDetailsName, fileInput(version, segmentDetailsName), 5, Some("1"))
      val segDefs = defineSegments(elemNames, elemDefs, compNames, compDefs, segNames, segRules, segGroups, X12Form)
      val setHeads = setHeaders(version)
      val outdir = new File(yamldir, version.getName)
      outdir.mkdirs()
      for ((setid, rows) <- gatherGroups(transDetailsName, fileInput(version, transDetailsName), 9, Some(""))) {
        val (setName, funcGroup) = setHeads(setid)
        val structure = Structure(setid, setName, Some(funcGroup), buildAreas(segDefs, rows).toMap)
        val finstruct = structure.build(schemaVersion)
        // Segments, composites and elements are written once each and referred to by id.
        def byIdent[T](items: Set[T])(ident: T => String) = TreeMap(items.toSeq.map(item => ident(item) -> item): _*)
        val schema = EdiSchema(schemaVersion, byIdent(finstruct.elementsUsed)(_.ident),
          byIdent(finstruct.compositesUsed)(_.ident), byIdent(finstruct.segmentsUsed)(_.ident), Map(setid -> finstruct))
        writeSchema(schema, setid, Array(), outdir, false)
        println("Wrote transaction set " + setid)
        versionWriter.write(setid + ' ')
        verifySchema(schema, setid, outdir, yamlrdr)
      }
      versionWriter.write("\n\n")
    }
    versionWriter.close()
  }
}

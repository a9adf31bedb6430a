/*
 * Copies a source directory tree into a destination, then appends to the destination's
 * versions.txt a listing of each top-level source subdirectory and the .esl names inside it. main
 * creates the destination, mirrors the tree, then writes the listing, which needs versions.txt to
 * exist by then.
 */
package com.garletia.flatfile.schema.copy

import java.io.{ BufferedWriter, File, FileNotFoundException, FileWriter }
import java.nio.file._

import scala.util.Sorting

object EslSchemaCopy {

  def main(args: Array[String]): Unit = {
    println("Copy folder:")
    println(s"  -> Source folder      - args(0): ${args(0)}")
    println(s"  -> Destination folder - args(1): ${args(1)}")

    val sourceFolder: File           = new File(args(0))
    val destinationFolder: File      = new File(args(1))

    destinationFolder.mkdirs()
    copyFolder(sourceFolder.toPath, destinationFolder.toPath)

    appendVersions(args(0), args(1))
  }

  def copyFolder(src: Path, dest: Path): Unit = {
    // Mirrors every entry under src into dest, creating directories and overwriting files
    def walk(s: Path): Unit = {
      // Relativizing then resolving maps src/a/x.esl to dest/a/x.esl.
      val d: Path = dest.resolve(src.relativize(s))
      if (Files.isDirectory(s)) {
        if (!Files.exists(d)) Files.createDirectories(d)
      } else {
        Files.copy(s, d, StandardCopyOption.REPLACE_EXISTING)
      }
    }
    // The walk includes src itself, which maps onto dest.
    val paths = Files.walk(src)
    try paths.forEach { s: Path => walk(s) }
    finally paths.close()
  }

  def appendVersions(sourceFolder: String, versionsFolder: String): Unit = {
    println("Adding versions to versions.txt")
    val versions: Array[String] = new File(sourceFolder).listFiles.filter(_.isDirectory).map(_.getName)
    Sorting.quickSort(versions)
    val path: String            = versionsFolder + "/versions.txt"
    // The listing is only appended, so a missing file fails before anything is written.
    if (!Files.exists(Paths.get(path))) {
      throw new FileNotFoundException(String.format("File %s not found", path))
    }
    val filew                   = new FileWriter(path, true)
    val versionsTxt             = new BufferedWriter(filew)

    try versions.foreach { v: String =>
      versionsTxt.append(s"Version $v:\n")

      val versionFiles = new File(s"$sourceFolder/$v")
        .listFiles
        .filter(_.isFile)
        .filter(_.getName.contains(".esl"))
        .filter((f: File) => !f.getName.contains("basedefs.esl"))
        .map(_.getName)

      // Strips every ".esl" occurrence, so "msg.esl" becomes "msg".
      val esls = versionFiles.map(_.replace(".esl", ""))
      Sorting.quickSort(esls)
      // Entries share one line, space-separated with a trailing space.
      esls.foreach(esl => versionsTxt.append(s"$esl "))

      versionsTxt.append("\n\n")
    }
    finally versionsTxt.close()
    println("Versions added")
  }

}

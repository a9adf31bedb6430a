/*
 * Runs the HL7 command-line tools through their main methods and checks either what they print or
 * the schema file they write. The output helper captures printed text, temp gives a scratch schema
 * file and load reads that file back. Each schema a tool writes is compared with the base schema
 * imported from HL7SchemaParserTest. The comparison parses the same sample with both schemas and
 * prints it back, and the two printed texts must be equal.
 */
package com.garletia.flatfile.hl7

import java.io.{ByteArrayOutputStream, File, FileReader, PrintStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import com.garletia.flatfile.schema.hl7.HL7SchemaParserTest.{sample, schema, stream}
import com.garletia.flatfile.schema.hl7tools.DocumentTestHL7
import com.garletia.flatfile.schema.model.EdiSchema
import com.garletia.flatfile.schema.tools.{DecodeHL7ACK, InlineSchema}
import com.garletia.flatfile.schema.yaml.YamlReader

class HL7ToolsTest {

  /**
   * The by-name run is evaluated only inside Console.withOut, so only text printed through
   * scala.Console lands in the buffer. The autoflushing PrintStream makes all of it readable once
   * run returns.
   */
  private def output(run: => Unit): String = {
    val buffer = new ByteArrayOutputStream
    Console.withOut(new PrintStream(buffer, true, "UTF-8"))(run)
    buffer.toString("UTF-8")
  }

  /**
   * deleteOnExit removes the file when the JVM ends, not when the test ends, so each call leaves a
   * new file until then.
   */
  private def temp(): File = {
    val file = File.createTempFile("hl7", ".esl")
    file.deleteOnExit()
    file
  }

  /**
   * Nil passes no import directories, so the written schema must be self-contained to load.
   */
  private def load(file: File): EdiSchema = new YamlReader().loadYaml(new FileReader(file), Nil)

  @Test def decodeAck(): Unit = {
    val text = output(DecodeHL7ACK.main(Array("samples/hl7/ack.hl7")))
    assertTrue(text, text.contains("Message MSG00001 acknowledged with code AE (Application Error)"))
    assertTrue(text, text.contains("Identifier = \"101\", Text = \"Required field missing\""))
    assertTrue(text, text.contains("Release Number = 7.2.1\n Software Product Name = PharmLink\n Software Binary ID = PL-991\n"))
    // Called with no arguments, the tool must still decode an acknowledgment with code AE.
    assertTrue(output(DecodeHL7ACK.main(Array())).contains("acknowledged with code AE"))
  }

  @Test def simplerSchemaKeepsWhatTheExamplesUse(): Unit = {
    val out = temp()
    // The arguments are the base schema, the output path and then any number of example messages.
    // The output wrapper only keeps the tool's printing off the console.
    output(SimplerSchemaByExample.main(Array("samples/hl7/adt_a01.esl", out.getPath,
      "samples/hl7/adt_a01_1.hl7", "samples/hl7/adt_a01_2.hl7")))
    val simple = load(out)
    val struct = simple.structures("ADT_A01")
    // Comparing sets of tags ignores order and repeats; these six are the segments that appear in
    // the two examples.
    assertEquals(Set("MSH", "EVN", "PID", "NK1", "PV1", "AL1"), struct.segmentsUsed.map(_.tag))
    // PID keeps its fields up to the last one with data (PID-13)
    assertEquals(13, simple.segments("PID").components.size)
    // each example writes back as with the base schema: a composite used differently in two places is two composites
    assertEquals(Set("CE", "CE_1"), simple.composites.keySet.filter(_.startsWith("CE")))
    // Parses the named sample under structure ADT_A01 and prints it back, so two schemas can be
    // compared by the text they reproduce.
    def roundTrip(sch: EdiSchema, name: String) = {
      val test = DocumentTestHL7(sch, "ADT_A01")
      test.printDoc(test.parse(stream(sample(name))))
    }
    for (name <- List("adt_a01_1.hl7", "adt_a01_2.hl7")) assertEquals(roundTrip(schema, name), roundTrip(simple, name))
    // The merge report must find ADT_A01 with all six items present, the same six segments that
    // the simplified structure kept.
    val merged = output(SchemaMerge.main(Array("unused", "samples/hl7/adt_a01.esl", out.getPath)))
    assertTrue(merged, merged.contains("Best match is ADT_A01 which has 6 of 6 items present"))
  }

  @Test def inlineSchemaCopiesDefinitionsIntoUse(): Unit = {
    val out = temp()
    InlineSchema.main(Array("samples/hl7/adt_a01.esl", out.getPath))
    val inlined = load(out)
    // Every definition now lives inside the structures, so the top-level segment, composite and
    // element maps are all empty.
    assertTrue(inlined.segments.isEmpty && inlined.composites.isEmpty && inlined.elements.isEmpty)
    // the inlined schema reads and writes the message as the original does
    val text = sample("adt_a01_2.hl7")
    // Both sides parse the same text, one with the inlined schema and one with the base schema,
    // and must print identical output.
    val test = DocumentTestHL7(inlined, "ADT_A01")
    assertEquals(DocumentTestHL7(schema, "ADT_A01").printDoc(DocumentTestHL7(schema, "ADT_A01").parse(stream(text))),
      test.printDoc(test.parse(stream(text))))
  }
}

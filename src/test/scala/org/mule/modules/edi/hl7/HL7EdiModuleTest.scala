/*
 * Runs the HL7 module on a sample ADT A01 message. The tests cover reading into a map, writing
 * back, metadata, the Spring parser for the config element, and the checks on delimiters, version
 * and processing id. module builds a started instance from a Config set in code. read and fails
 * are the helpers the tests share.
 */
package org.mule.modules.edi.hl7

import java.io.ByteArrayInputStream
import java.nio.file.{Files, Paths}
import java.util.{Collections, HashMap => JHashMap, Map => JMap}
import javax.xml.parsers.DocumentBuilderFactory

import scala.collection.JavaConverters._

import com.garletia.flatfile.schema.SchemaJavaValues._
import org.junit.Assert._
import org.junit.Test
import org.mule.common.Result
import org.mule.common.metadata.DefaultMetaDataKey
import org.mule.common.metadata.builder.DynamicObjectModel
import org.mule.config.DefaultMuleContext
import org.mule.modules.edi.hl7.generated.adapters.HL7EdiModuleConfigBasicAdapter
import org.mule.modules.edi.hl7.generated.config.HL7EdiModuleConfigConfigDefinitionParser
import org.springframework.beans.factory.config.BeanDefinition
import org.springframework.beans.factory.support.DefaultListableBeanFactory
import org.springframework.beans.factory.xml.{BeanDefinitionParserDelegate, ParserContext, XmlBeanDefinitionReader}
import org.springframework.core.io.ByteArrayResource

class HL7EdiModuleTest {
  type Data = JMap[String, AnyRef]
  val message = new String(Files.readAllBytes(Paths.get("samples/hl7/adt_a01_1.hl7")), "US-ASCII")

  /** The module on HL7EdiModule itself (the adapter's initialise() stops at the licence), started. */
  def module(configure: Config => Unit = _ => ()): HL7EdiModule = {
    // These separators are the standard HL7 set the sample uses, so write can reproduce the sample
    // text.
    val config = new Config
    config.setSchemas(List("samples/hl7/adt_a01.esl").asJava)
    config.setCharacterEncoding(HL7CharacterEncoding.ASCII)
    config.setFieldSeparator('|'); config.setComponentSeparator('^'); config.setRepetitionSeparator('~')
    config.setEscapeCharacter('\\'); config.setSubcompSeparator('&')
    // configure runs after the defaults, so a test can override them, as checks does for version
    // and processing id.
    configure(config)
    val m = new HL7EdiModuleConfigBasicAdapter
    m.setConfig(config)
    m.setRegistry(new DefaultMuleContext().getRegistry)
    // The registry comes from a fresh DefaultMuleContext, and onStart is called directly.
    m.onStart()
    m
  }

  def read(m: HL7EdiModule, text: String = message): Data = m.read(new ByteArrayInputStream(text.getBytes("US-ASCII")), null)
  /**
   * If the body completes, the AssertionError is not an Exception, so it escapes the catch and
   * fails the test.
   */
  def fails(body: => Any): Exception = try { body; throw new AssertionError("no failure") } catch { case e: Exception => e }

  @Test def readAndWrite(): Unit = {
    val m = module()
    val data = read(m)
    // Delimiters are reported in MSH order: field, component, repetition, escape, subcomponent.
    assertEquals("|^~\\&", data.get(delimiterCharacters))
    assertEquals("ADT_A01", data.get(structureId))
    assertTrue(data.get(errorListKey).toString, data.get(errorListKey).asInstanceOf[java.util.List[_]].isEmpty)
    val ack = data.get("ACK").asInstanceOf[Data]
    // Reading also yields an acknowledgment: MSA-01 AA, with MSA-02 echoing the message control id
    // MSG00001.
    assertTrue(ack.toString, ack.toString.contains("MSA-01=AA") && ack.toString.contains("MSA-02=MSG00001"))
    // Both sides have line endings changed to \r and are trimmed, so only segment content must
    // match.
    assertEquals(message.replace("\n", "\r").trim, m.write(null, data).replace("\n", "\r").trim)
  }

  @Test def metadata(): Unit = {
    val m = module().asInstanceOf[HL7EdiModuleConfigBasicAdapter]
    val keys = m.getMetaDataKeys
    assertEquals(Result.Status.SUCCESS, keys.getStatus)
    assertEquals("[InMessage, OutMessage]", keys.get.toString)
    assertEquals("HL7MetaData", keys.get.get(0).asInstanceOf[DefaultMetaDataKey].getCategory)
    val in = m.getMetaData(keys.get.get(0))
    assertEquals(Result.Status.SUCCESS, in.getStatus)
    val fields = in.get.getPayload.asInstanceOf[DynamicObjectModel[_]].getFields
    assertTrue(fields.keySet.toString, fields.keySet.containsAll(List(delimiterCharacters, structureId, "ACK", "MSH", errorListKey).asJava))
    assertTrue(fields.get("Data").asInstanceOf[DynamicObjectModel[_]].getFields.containsKey("ADT_A01"))
    // Composites are nested, as in the data: MSH-04 holds HD-01..03.
    val msh = fields.get("MSH").asInstanceOf[DynamicObjectModel[_]].getFields
    assertTrue(msh.toString, msh.get("MSH-04").asInstanceOf[DynamicObjectModel[_]].getFields.containsKey("HD-02"))
    // A key with the right id but built without the HL7MetaData category is refused.
    assertEquals(Result.Status.FAILURE, m.getMetaData(new DefaultMetaDataKey("InMessage", "InMessage")).getStatus)
  }

  @Test def definitionParser(): Unit = {
    val xml = """<hl7-edi:config xmlns:hl7-edi="urn:hl7-edi" name="hl7" fieldSeparator="|" processingId="PRODUCTION"
      characterEncoding="UTF8"><hl7-edi:schemas><hl7-edi:schema>a.esl</hl7-edi:schema></hl7-edi:schemas></hl7-edi:config>"""
    val dbf = DocumentBuilderFactory.newInstance
    dbf.setNamespaceAware(true)
    val element = dbf.newDocumentBuilder.parse(new ByteArrayInputStream(xml.getBytes)).getDocumentElement
    val readerContext = new XmlBeanDefinitionReader(new DefaultListableBeanFactory).createReaderContext(new ByteArrayResource(xml.getBytes))
    // Parsing the element alone yields the adapter definition, with a nested Config bean carrying
    // the attributes and the schemas list.
    val d = new HL7EdiModuleConfigConfigDefinitionParser().parse(element, new ParserContext(readerContext, new BeanDefinitionParserDelegate(readerContext)))
    assertEquals(classOf[HL7EdiModuleConfigBasicAdapter].getName, d.getBeanClassName)
    assertEquals("initialise", d.asInstanceOf[org.springframework.beans.factory.support.AbstractBeanDefinition].getInitMethodName)
    val config = d.getPropertyValues.get("config").asInstanceOf[BeanDefinition]
    assertEquals(classOf[Config].getName, config.getBeanClassName)
    assertEquals("PRODUCTION", config.getPropertyValues.get("processingId"))
    assertEquals(List("a.esl").asJava, config.getPropertyValues.get("schemas"))
    // The bean's init method is the licence-checked initialise().
    val factory = new DefaultListableBeanFactory
    factory.registerBeanDefinition("hl7", d)
    assertTrue(fails(factory.getBean("hl7")).toString.contains("licence"))
  }

  @Test def checks(): Unit = {
    val m = module()
    val data = read(m)
    // Each string breaks the delimiter rules one way: only four characters, a letter as component
    // separator, or a repeated separator.
    for (bad <- Seq("|^~\\", "|A~\\&", "|^^\\&")) {
      data.put(delimiterCharacters, bad)
      assertTrue(fails(m.write(null, data)).isInstanceOf[HL7TransformerException])
    }
    // A map with no data and a null input stream both fail with HL7TransformerException.
    assertTrue(fails(m.write(null, new JHashMap[String, AnyRef])).isInstanceOf[HL7TransformerException])
    assertTrue(fails(m.read(null, null)).isInstanceOf[HL7TransformerException])
    // The strict module checks the version and requires processing id PRODUCTION; the unmodified
    // sample passes.
    val strict = module(c => { c.setValidateHL7Version(true); c.setProcessingId(HL7ProcessingId.PRODUCTION) })
    read(strict)
    // Replacing |P|2.5 changes MSH-11 or MSH-12, and each mismatch fails the read with a message
    // naming it.
    assertTrue(fails(read(strict, message.replace("|P|2.5", "|P|2.4"))).getMessage.contains("version 2.4"))
    assertTrue(fails(read(strict, message.replace("|P|2.5", "|T|2.5"))).getMessage.contains("processing ID"))
    val written = read(m)
    // Version 2.4, set in the map as a VID composite, is caught on write as well.
    written.get(dataKey).asInstanceOf[Data].get("ADT_A01").asInstanceOf[Data].get("01_MSH").asInstanceOf[Data].put("MSH-12", Collections.singletonMap("VID-01", "2.4"))
    assertTrue(fails(strict.write(null, written)).getMessage.contains("version 2.4"))
  }
}

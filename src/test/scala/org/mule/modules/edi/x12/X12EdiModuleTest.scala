/*
 * Drives the X12 module as a host would: its config element is parsed by the Spring definition
 * parser, built through a bean factory and started. Tests feed it a one-set interchange from
 * interchange. They cover reading, writing with stored control numbers, metadata, the SNIP type
 * transformer, a B2B partner provider that records transmissions and rejects duplicates, delimiter
 * and setter validation, and a failed write. context is shared between module and partnerService,
 * which registers the provider in its registry.
 */
package org.mule.modules.edi.x12

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.util.{Collections, List => JList, Map => JMap}
import javax.xml.parsers.DocumentBuilderFactory

import scala.collection.JavaConverters._

import com.garletia.api.b2b.{Direction, InMemoryB2BProvider}
import com.garletia.api.b2b.config.{Config, ConfigType, QueryObject}
import com.garletia.flatfile.schema.SchemaJavaValues._
import com.garletia.flatfile.schema.x12.X12SchemaDefs
import _root_.org.junit.Assert._
import _root_.org.junit.Test
import _root_.org.mule.common.metadata.builder.DynamicObjectModel
import _root_.org.mule.config.{DefaultMuleContext, DefaultMuleEvent, DefaultMuleMessage}
import _root_.org.mule.modules.edi.x12.X12EdiModule.SnipType
import _root_.org.mule.modules.edi.x12.adapters.X12EdiModuleInjectionAdapter
import _root_.org.mule.modules.edi.x12.config.X12EdiModuleConfigDefinitionParser
import _root_.org.mule.modules.edi.x12.org.mule.modules.edi.x12.api.exception.X12ConnectorException
import _root_.org.mule.modules.edi.x12.transformers.X12EdiModuleSnipTypeEnumTransformer
import _root_.org.springframework.beans.factory.config.BeanDefinition
import _root_.org.springframework.beans.factory.support.DefaultListableBeanFactory
import _root_.org.springframework.beans.factory.xml.{BeanDefinitionParserDelegate, ParserContext, XmlBeanDefinitionReader}
import _root_.org.springframework.core.io.ByteArrayResource

class X12EdiModuleTest {
  type Data = JMap[String, AnyRef]
  val context = new DefaultMuleContext

  /**
   * n is both ISA13 (nine digits) and GS06. The set holds AK1 and AK9, so SE counts 4 with ST and
   * SE. ISA11 is U, making U the repetition separator.
   */
  def interchange(n: Int, ack: String = "997"): String =
    f"ISA*00*          *00*          *ZZ*PARTNER        *ZZ*SELF           *231215*1200*U*00501*$n%09d*0*T*>~" +
      f"GS*FA*PARTNERAPP*SELFAPP*20231215*1200*$n*X*005010~ST*$ack*0001~AK1*PO*42~AK9*A*1*1*1~SE*4*0001~" +
      f"GE*1*$n~IEA*1*$n%09d~"

  /**
   * These are attribute values for the config element. module lets a test override any of them,
   * and a value given as empty drops that attribute.
   */
  val settings = Map("characterEncoding" -> "ASCII", "stringCharacterSet" -> "EXTENDED", "lineEnding" -> "LF",
    "dataSeparator" -> "*", "componentSeparator" -> ">", "repetitionSeparator" -> "U", "segmentTerminator" -> "~",
    "defaultUsageIndicator" -> "T", "snipValidationType" -> "TYPE1_X12", "initialInterchangeNumber" -> "1",
    "initialGroupNumber" -> "1", "initialSetNumber" -> "1", "interchangeIdQualifierSelf" -> "ZZ",
    "interchangeIdSelf" -> "SELF", "interchangeIdQualifierPartner" -> "ZZ", "interchangeIdPartner" -> "PARTNER",
    "includeFASchema" -> "true")

  def definition(attributes: Map[String, String]): BeanDefinition = {
    // Values go into the XML unescaped, so they must not contain a double quote.
    val attrs = attributes.map { case (k, v) => s"""$k="$v"""" }.mkString(" ")
    val xml = s"""<x12-edi:config xmlns:x12-edi="urn:x12-edi" name="x12" $attrs>
      <x12-edi:schemas><x12-edi:schema>a.esl</x12-edi:schema></x12-edi:schemas></x12-edi:config>"""
    val dbf = DocumentBuilderFactory.newInstance
    dbf.setNamespaceAware(true)
    val element = dbf.newDocumentBuilder.parse(new ByteArrayInputStream(xml.getBytes)).getDocumentElement
    val readerContext = new XmlBeanDefinitionReader(new DefaultListableBeanFactory).createReaderContext(new ByteArrayResource(xml.getBytes))
    new X12EdiModuleConfigDefinitionParser().parse(element, new ParserContext(readerContext, new BeanDefinitionParserDelegate(readerContext)))
  }

  /** The module as the host makes it from its config element (without the settings given empty), started. */
  def module(attributes: (String, String)*): X12EdiModule = {
    val d = definition((settings ++ attributes).filter(_._2.nonEmpty))
    // registry and schemas are property values the XML does not give; schemas becomes an empty
    // list in place of a.esl.
    d.getPropertyValues.add("registry", context.getRegistry).add("schemas", Collections.emptyList)
    val factory = new DefaultListableBeanFactory
    factory.registerBeanDefinition("x12", d)
    // getBean builds and configures the module from the definition, and onStart is then called by
    // hand.
    val m = factory.getBean("x12").asInstanceOf[X12EdiModule]
    m.onStart()
    m
  }

  def read(m: X12EdiModule, text: String): Data = m.read(new ByteArrayInputStream(text.getBytes), null)
  def write(m: X12EdiModule, data: Data, event: DefaultMuleEvent = null): String = {
    val out = new ByteArrayOutputStream
    // m.write yields an object that is itself written to out with the event; the bytes are decoded
    // as US-ASCII.
    m.write(data, null, null, null, null, null, null, event).write(event, out)
    out.toString("US-ASCII")
  }
  def sets(data: Data, set: String): JList[Data] =
    // Each level is cast directly, so callers rely on the set list existing under v005010.
    data.get(X12SchemaDefs.transactionsMap).asInstanceOf[Data].get("v005010").asInstanceOf[Data].get(set).asInstanceOf[JList[Data]]
  def list(data: Data, key: String): JList[Data] = data.get(key).asInstanceOf[JList[Data]]

  @Test def definitionParser(): Unit = {
    // Only the given attributes become property values; groupIdSelf, not given, is null.
    val d = definition(Map("interchangeIdSelf" -> "SELF", "defaultUsageIndicator" -> "P"))
    assertEquals(classOf[X12EdiModuleInjectionAdapter].getName, d.getBeanClassName)
    assertEquals(BeanDefinition.SCOPE_SINGLETON, d.getScope)
    assertEquals(List("a.esl").asJava, d.getPropertyValues.get("schemas"))
    assertEquals("SELF", d.getPropertyValues.get("interchangeIdSelf"))
    assertNull(d.getPropertyValues.get("groupIdSelf"))
    val m = module()
    // With the default settings, the string TYPE1_X12 becomes the enum value and "T" a Character.
    assertEquals(SnipType.TYPE1_X12, m.getSnipValidationType)
    assertEquals('T', m.getDefaultUsageIndicator.charValue)
  }

  @Test def readAndWrite(): Unit = {
    val m = module()
    val data = read(m, interchange(5))
    // U comes from ISA11 as the repetition separator.
    assertEquals("*>U~", data.get(delimiterCharacters))
    val set = sets(data, "997").get(0)
    assertEquals("0001", set.get(X12SchemaDefs.setKey).asInstanceOf[Data].get(X12SchemaDefs.setControlNumberHeaderKey))
    // The interchange control number is an Int, here 5, while the set control number stays the
    // string "0001".
    assertEquals(5, set.get(interchangeKey).asInstanceOf[Data].get(X12SchemaDefs.interControlNumberHeaderKey))
    // Reading a 997 still generates a 997 functional acknowledgment for its group.
    assertEquals("997", list(data, functionalAcksGenerated).get(0).get(structureId))
    // Interchange control numbers come from the object store: the two writes get 1 and 2.
    val first = write(m, data)
    val second = write(m, read(m, interchange(6)))
    // (?s) lets .* span the newlines that the LF line ending puts after each segment.
    assertTrue(first, first.matches("(?s)ISA\\*.*\\*000000001\\*0\\*T\\*>~\nGS\\*FA\\*.*ST\\*997\\*.*IEA\\*1\\*000000001~\n"))
    assertTrue(second, second.contains("*000000002*0*T*>~"))
    // without a SNIP type the sets are read as plain X12
    assertEquals(1, sets(read(module("snipValidationType" -> ""), interchange(3)), "997").size)
  }

  @Test def metadata(): Unit = {
    // The metadata provider is wired to a started module by hand.
    val md = new X12EdiMetaData
    md.setModule(module())
    val keys = md.getMetaDataKeys
    assertEquals("[InMessage, OutMessage]", keys.toString)
    def fields(i: Int) = md.getMetaData(keys.get(i)).getPayload.asInstanceOf[DynamicObjectModel[_]].getFields
    val in = fields(0)
    assertTrue(in.containsKey(delimiterCharacters) && in.containsKey(functionalAcksGenerated) && in.containsKey(errorListKey))
    val versions = in.get(X12SchemaDefs.transactionsMap).asInstanceOf[DynamicObjectModel[_]].getFields
    assertTrue(versions.toString, versions.get("v005010").asInstanceOf[DynamicObjectModel[_]].getFields.containsKey("997"))
    // OutMessage fields include interchangeAcksToSend and interchangeKey.
    assertTrue(fields(1).containsKey(interchangeAcksToSend) && fields(1).containsKey(interchangeKey))
  }

  @Test def snipTypeTransformer(): Unit = {
    val t = new X12EdiModuleSnipTypeEnumTransformer
    assertEquals(SnipType.TYPE2_HIPAA, t.transform("TYPE2_HIPAA"))
    // An unknown name raises IllegalArgumentException.
    try { t.transform("TYPE3"); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test def partnerService(): Unit = {
    // the provider has no config of its own for a transaction set: the module's schema is used
    val provider = new InMemoryB2BProvider {
      override def getConfig(t: ConfigType, d: Direction, q: QueryObject) = if (q.containsKey("messageType")) null else super.getConfig(t, d, q)
    }
    val config = new Config(Map[String, AnyRef]("characterEncoding" -> "ASCII", "stringCharacterSet" -> "EXTENDED",
      "versionIdentifierSuffix" -> "", "sendUniqueGroupNumbers" -> "false", "sendUniqueTransactionNumbers" -> "false",
      "dataSeparator" -> "*", "componentSeparator" -> ":", "repetitionSeparator" -> "^", "segmentTerminator" -> "~",
      "lineEnding" -> "NONE", "implementationConventionReference" -> "", "initialInterchangeNumber" -> "100",
      "initialGroupNumber" -> "1", "initialSetNumber" -> "1", "ackRequested" -> "false", "defaultUsageIndicator" -> "P",
      "requireUniqueInterchangeNumbers" -> "true", "requireUniqueGroupNumbers" -> "false",
      "requireUniqueTransactionNumbers" -> "false", "valueLengthErrorFail" -> "true", "invalidCharacterInValueFail" -> "true",
      "wrongValuesRepeatsFail" -> "true", "unknownsSegmentFail" -> "true", "segmentOutOfOrderFail" -> "true",
      "unusedSegmentPresentFail" -> "true", "wrongSegmentsRepeatsFail" -> "true", "snipValidationType" -> "TYPE1_X12",
      "generate999Acks" -> "false").asJava)
    // The same config is stored for both directions under an empty query.
    for (d <- Direction.values) provider.putConfig(ConfigType.X12, d, Collections.emptyMap[String, String], config)
    // The provider goes into the shared context's registry, which module passes to the bean. JUnit
    // makes a new instance per test, so the registration stays within this test.
    context.getRegistry.registerObject("provider", provider)
    val m = module("useB2BProvider" -> "true")
    def event(text: String) = new DefaultMuleEvent(new DefaultMuleMessage(text.getBytes, Map[String, AnyRef]("originalFilename" -> "in.edi").asJava))
    val in = event(interchange(7))
    // The stream is empty, so the interchange comes from the event's message. The transmission is
    // then put on the event as a flow variable.
    val data = m.read(new ByteArrayInputStream(Array()), in)
    val inbound = provider.getTransmissions.get(0)
    assertEquals(inbound, in.getFlowVariable("b2bTransmissionSession"))
    assertEquals(Direction.INBOUND, inbound.getDirection)
    assertEquals("in.edi", inbound.getTransmission.get("filename"))
    assertEquals(1, sets(data, "997").size)
    // The same interchange again is a duplicate: rejected with a TA1, and recorded with its error.
    val again = m.read(new ByteArrayInputStream(Array()), event(interchange(7)))
    // requireUniqueInterchangeNumbers is true, so control number 7 seen again leaves no sets.
    assertTrue(again.get(X12SchemaDefs.transactionsMap).asInstanceOf[Data].isEmpty)
    assertEquals("R", list(again, interchangeAcksGenerated).get(0).get("TA104"))
    val out = event("")
    // Numbering starts at initialInterchangeNumber 100 from the provider config. With lineEnding
    // NONE, GS follows ISA's terminator directly.
    val text = write(m, data, out)
    assertTrue(text, text.startsWith("ISA*") && text.contains("*000000100*0*T*>~GS*FA"))
    // The last recorded transmission is the outbound one, and it holds exactly the bytes written.
    val outbound = provider.getTransmissions.get(provider.getTransmissions.size - 1)
    assertEquals(Direction.OUTBOUND, outbound.getDirection)
    assertEquals(text, new String(outbound.getTransmission.get("content").asInstanceOf[Array[Byte]], "US-ASCII"))
    assertEquals(outbound, out.getFlowVariable("b2bTransmissionSession"))
  }

  @Test def delimitersAndProperties(): Unit = {
    val m = module()
    val data = read(m, interchange(1))
    // The bad strings are: only three characters, a letter as separator, and a repeated data
    // separator; each write must throw.
    for (bad <- Seq("*>U", "*A^~", "*>*~")) {
      data.put(delimiterCharacters, bad)
      try { write(m, data); fail(bad) } catch { case _: IllegalArgumentException => }
    }
    // Each setter must reject its value: a 16-character id, a qualifier containing the data
    // separator, a one-character qualifier, a non-ASCII group id, an unknown usage indicator, a
    // negative set number, a ten-digit group number and a letter as substitution character.
    val checks: Seq[X12EdiModule => Unit] = Seq(_.setInterchangeIdSelf("X" * 16), _.setInterchangeIdQualifierSelf("Z*"), _.setInterchangeIdQualifierSelf("Z"),
      _.setGroupIdSelf("A\u00e9"), _.setDefaultUsageIndicator('X'), _.setInitialSetNumber(-1),
      _.setInitialGroupNumber(1000000000), _.setStringSubstitutionChar('a'))
    for (check <- checks) try { check(m); fail() } catch { case _: IllegalArgumentException => }
    // A two-character terminator fails when the module is created, and the message names the
    // attribute.
    try { module("segmentTerminator" -> "~~"); fail() } catch { case e: Exception => assertTrue(e.getMessage.contains("segmentTerminator")) }
  }

  @Test def failedWriteLeavesNoOutput(): Unit = {
    // validateBeforeWrite turns the missing heading into an error found before writing.
    val m = module("validateBeforeWrite" -> "true")
    val data = read(m, interchange(1))
    val set = sets(data, "997").get(0)
    set.remove(structureHeading)
    val out = new ByteArrayOutputStream
    try { m.write(data, null, null, null, null, null, null, null).write(null, out); fail() } catch { case _: X12ConnectorException => }
    // Nothing reaches the stream when validation fails.
    assertEquals(0, out.size)
  }
}

package com.garletia.flatfile.schema.tradacoms

import java.io.ByteArrayInputStream

import com.garletia.flatfile.lexical.EdiConstants
import com.garletia.flatfile.schema.SchemaJavaValues
import com.garletia.flatfile.schema.tools.{DocumentTest, DocumentTestTradacoms}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class TradacomsEngineTest {
  val schema = DocumentTest.loadSchema("samples/tradacoms/ORDERS9/ORDERS.esl", TradacomsFormConverter)
  val sample = DocumentTest.readAsString("samples/tradacoms/orders.edi")

  def parse(text: String, fail: Boolean = true) = TradacomsSchemaParser(new ByteArrayInputStream(text.getBytes("ASCII")),
    EdiConstants.ASCII_CHARSET, new DefaultTradacomsEnvelopeHandler(schema), TradacomsParserConfig(fail, fail, fail, fail)).parse

  @Test def roundTrip(): Unit = {
    val test = new DocumentTestTradacoms(schema)
    val map = test.parse(new ByteArrayInputStream(sample.getBytes("ASCII")))
    assertEquals(DocumentTest.stripLineBreaks(sample), DocumentTest.stripLineBreaks(test.printDoc(map)))
  }
}

/*
 * Runs TRADACOMS documents through a round trip for DocumentTest. parse reads an ASCII stream into
 * a map using the parser config, and printDoc writes that map back to text using the writer
 * config. Output preparation and acknowledgments do nothing here.
 */
package com.garletia.flatfile.schema.tools

import java.io.{ByteArrayOutputStream, InputStream}
import java.util.{Map => JavaMap}

import com.garletia.flatfile.lexical.EdiConstants
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.UtilityBase
import com.garletia.flatfile.schema.tradacoms._

import scala.util.{Failure, Success}

class DocumentTestTradacoms(es:EdiSchema, inConfig:TradacomsParserConfig, outConfig:TradacomsWriterConfig) extends DocumentTest(es) with UtilityBase{

  // alternate constructors
  def this(sch:EdiSchema, sid:String) = this(sch, new TradacomsParserConfig(true, true, true, true), new TradacomsWriterConfig(false, "\n", EdiConstants.ASCII_CHARSET))
  /**
   * This uses the same defaults as the String-taking constructor: four true parser flags, and a
   * writer with "\n" and ASCII.
   */
  def this(sch:EdiSchema) = this(sch, new TradacomsParserConfig(true, true, true, true), new TradacomsWriterConfig(false, "\n", EdiConstants.ASCII_CHARSET))

  override def parse(is:InputStream):JavaMap[String,Object] = {
    val parser = new TradacomsSchemaParser(is, EdiConstants.ASCII_CHARSET, new DefaultTradacomsEnvelopeHandler(schema), inConfig)
    // A parse failure is rethrown as its original exception, not wrapped.
    parser.parse match{
      case Success(x) => x
      case Failure(e) => throw e
    }
  }

  override def prepareOutput(map:JavaMap[String,Object]):Unit = {}

  override def printDoc(map:JavaMap[String,Object]):String = {
    val out = new ByteArrayOutputStream
    val writer = new TradacomsSchemaWriter(out, schema, outConfig)
    // get rethrows any write failure; toString decodes the bytes with the platform default
    // charset.
    writer.write(map).get
    out.toString
  }

  /**
   * Always empty, so no acknowledgment text is produced.
   */
  override def printAck(map:JavaMap[String,Object]):String = ""
}

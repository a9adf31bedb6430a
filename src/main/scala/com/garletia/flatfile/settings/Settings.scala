package com.garletia.flatfile.settings

import java.util.HashMap

import com.garletia.flatfile.lexical.TypeFormat
import com.garletia.flatfile.lexical.parameter.Mediator
import com.garletia.flatfile.lexical.settings.{SettingsFunction, SettingsKey}
import com.garletia.flatfile.schema.{SchemaParser, SchemaWriter}

/**
 * Settings that change a format for a parser or writer, each by a function per key; the functions are loaded
 * when first asked for.
 */
abstract class Settings {

  protected val functions = new HashMap[SettingsKey, SettingsFunction]()

  def getFunctionByKey(key: SettingsKey): SettingsFunction = {
    if (functions.isEmpty) loadSettings()
    functions.get(key)
  }

  def fixReaderParamValue(key: SettingsKey, mediator: Mediator, parser: SchemaParser): TypeFormat

  def fixWriterParamValue(key: SettingsKey, mediator: Mediator, writer: SchemaWriter): TypeFormat

  def loadSettings(): HashMap[SettingsKey, SettingsFunction]
}

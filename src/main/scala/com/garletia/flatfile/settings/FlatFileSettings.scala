/*
 * Resolves the missing-values parameter of a flat file for reading and for writing. Each fix
 * method takes the function that loadSettings registered for the key and applies it to the
 * mediator's fill character and a missing character. For reading that character comes from the
 * parser's lexer, for writing from the writer's config. The result is stored with
 * mediator.fixFormat, and any other key raises LexicalException.
 */
package com.garletia.flatfile.settings

import java.util.HashMap

import com.garletia.flatfile.lexical.parameter.missingvalues.MissingValuesSetting
import com.garletia.flatfile.lexical.parameter.Mediator
import com.garletia.flatfile.lexical.settings.{SettingsFunction, FlatFileSettingKeys, SettingsKey}
import com.garletia.flatfile.lexical.{LexicalException, FlatFileLexer, TypeFormat}
import com.garletia.flatfile.schema.{SchemaParser, SchemaWriter}
import com.garletia.flatfile.schema.fixedwidth.FlatFileWriterBase

class FlatFileSettings extends Settings{

  override def fixReaderParamValue(key: SettingsKey, mediator : Mediator, parser: SchemaParser):TypeFormat = {
    // The cast expects the parser's base lexer to be a FlatFileLexer.
    val lexer = parser.baseLexer.asInstanceOf[FlatFileLexer]
    val ffKey = key.asInstanceOf[FlatFileSettingKeys]
    val func = getFunctionByKey(key)
    var fixedValue:Any = null
    key match {
      case FlatFileSettingKeys.MISSING_VALUES =>

        fixedValue = func(mediator.getFillChar(),lexer.getMissingChar.toChar, mediator)
        // The match is the method's last expression, so this TypeFormat is the return value.
        mediator.fixFormat(key, fixedValue)

      case _ => throw new LexicalException("Something wrong when try to fix parameter "+ffKey.name)
    }
  }

  override def fixWriterParamValue(key: SettingsKey, mediator : Mediator,  writer: SchemaWriter):TypeFormat = {
    // The writer must be a FlatFileWriterBase to supply its missing character.
    val config = writer.asInstanceOf[FlatFileWriterBase].config
    val ffKey = key.asInstanceOf[FlatFileSettingKeys]
    val func = getFunctionByKey(key)
    var fixedValue:Any = null
    key match {
      case FlatFileSettingKeys.MISSING_VALUES =>
        fixedValue = func(mediator.getFillChar(),config.missChar,mediator)
        mediator.fixFormat(key, fixedValue)

      case _ => throw new LexicalException("Something wrong when try to fix parameter "+ffKey.name)
    }
  }

  override def loadSettings(): HashMap[SettingsKey, SettingsFunction] ={
    // MISSING_VALUES is the only key registered, matching the only key either fix method accepts.
    functions.put(FlatFileSettingKeys.MISSING_VALUES, new MissingValuesSetting().getFunction())
    return functions
  }
}

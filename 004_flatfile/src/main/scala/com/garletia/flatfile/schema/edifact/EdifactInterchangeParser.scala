package com.garletia.flatfile.schema.edifact

/**
 * Only explicitAck has a default, so callers may leave it out and get false; all eleven other
 * settings must be passed, and substitutionChar is a character code held as an Int.
 */
case class EdifactParserConfig(lengthFail:Boolean,//whether to fail if composite element length > max length
                               charFail:Boolean, //whether to fail if non-compliant characters found
                               countFail:Boolean,//whether to fail if element count mismatch requirements.
                               unknownFail:Boolean,//whether to fail if not present in schema
                               orderFail:Boolean,
                               unusedFail:Boolean,//whether to fail for unused segments or elements.
                               occursFail:Boolean,
                               enforceChars:Boolean,//enforceChars determines whether to print '?' for x12 and UNOA for edifact,
                               //or to print the raw input.
                               substitutionChar: Int,//the character to substitute in when enforcing chars
                               validateCodeset:Boolean,
                               explicitAck: Boolean = false)

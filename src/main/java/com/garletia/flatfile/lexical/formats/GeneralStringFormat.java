/*
 * Describes a string field for flat-file reading and writing: parsing returns the lexer's current
 * token unchanged, and building emits String values directly while reporting any other type as
 * WRONG_TYPE through the writer before falling back to toString. The fill character is always a
 * space, and the padding side is set by a LEFT, RIGHT or NONE mode chosen at construction. As a
 * Mediator, it can also produce an adjusted copy of itself for a given setting key.
 */
package com.garletia.flatfile.lexical.formats;

import com.garletia.flatfile.lexical.TypeFormat;
import com.garletia.flatfile.lexical.TypeFormatConstants;
import com.garletia.flatfile.lexical.parameter.Mediator;
import com.garletia.flatfile.lexical.settings.FlatFileSettingKeys;
import com.garletia.flatfile.lexical.settings.SettingsKey;
import com.garletia.flatfile.lexical.ErrorHandler;
import com.garletia.flatfile.lexical.LexerBase;
import com.garletia.flatfile.lexical.LexicalException;
import com.garletia.flatfile.lexical.WriterBase;

public class GeneralStringFormat extends StringFormatBase implements Mediator
{

  private TypeFormatConstants.FillMode mode;

  public GeneralStringFormat(String code, int minLength, int maxLength, TypeFormatConstants.FillMode mode)
  {
    super(code, minLength, maxLength, mode);

    // Numeric-only fill modes are rejected first, and the switch below then admits only LEFT,
    // RIGHT and NONE, so any other mode throws.
    if (mode.numberOnly()) throw new IllegalArgumentException("Numeric fill option not supported");

    switch (mode)
    {
      case LEFT:
      case RIGHT:
      case NONE:
        this.mode = mode;
        break;
      default:
        throw new IllegalStateException("Invalid string format fill setting");
    }
  }

  @Override
  public TypeFormatConstants.GenericType genericType()
  {
    return TypeFormatConstants.GenericType.STRING;
  }

  public char getFill()
  {
    return ' ';
  }

  public Object parseToken(LexerBase lexerBase) throws LexicalException
  {
    return lexerBase.token();
  }

  public String buildToken(Object object, WriterBase writerBase) throws LexicalException
  {
    if (object instanceof String)
      return (String) object;
    // Reports the type mismatch through the writer, then still returns the value's toString so
    // output can continue.
    writerBase.error(this, ErrorHandler.ErrorCondition.WRONG_TYPE, "wrong value type " + object.getClass().getName());
    return object.toString();
  }

  @Override
  public TypeFormatConstants.FillMode getFillMode()
  {
    return mode;
  }

  @Override
  public TypeFormat fixFormat(SettingsKey key, Object value)
  {
    FlatFileSettingKeys keyEntry = (FlatFileSettingKeys)key;
    switch (keyEntry)
    {
      case MISSING_VALUES:
        // This builds a new format using minLength() as both minimum and maximum length. value is never
        // read, and other keys return this unchanged.
        return new GeneralStringFormat(typeCode(), minLength(), minLength(), getFillMode());
    }
    return this;
  }

  @Override
  public char getFillChar()
  {
    return getFill();
  }

}

/*
 * A string field format that returns each lexer token unchanged when parsing. When writing, it
 * passes String values through; for any other non-null value it reports a WRONG_TYPE error to the
 * writer and still returns that value's toString().
 */
package com.garletia.flatfile._1._3._0.lib.lexical.formats;

import com.garletia.flatfile._1._3._0.lib.lexical.ErrorHandler;
import com.garletia.flatfile._1._3._0.lib.lexical.LexerBase;
import com.garletia.flatfile._1._3._0.lib.lexical.LexicalException;
import com.garletia.flatfile._1._3._0.lib.lexical.TypeFormatConstants;
import com.garletia.flatfile._1._3._0.lib.lexical.WriterBase;

public class GeneralStringFormat extends StringFormatBase
{
    public GeneralStringFormat(String name, int minlen, int maxlen, TypeFormatConstants.FillMode fillmode)
    {
        super(name, minlen, maxlen, fillmode);
    }


    public TypeFormatConstants.GenericType genericType() {
        return TypeFormatConstants.GenericType.STRING;
    }


    public Object parseToken(LexerBase lexerBase) throws LexicalException
    {
        return lexerBase.token();
    }


    public String buildToken(Object object, WriterBase writerBase) throws LexicalException
    {
        if (object instanceof String)
            return (String) object;
        // The error goes through the writer's handler rather than being thrown, so output
        // continues with the toString() form unless that handler throws.
        writerBase.error(this, ErrorHandler.ErrorCondition.WRONG_TYPE, "wrong value type " + object.getClass().getName());
        return object.toString();
    }


    public boolean equals(Object object)
    {
        // Equality requires the other object to be a GeneralStringFormat as well as equal by the
        // base class's comparison of the shared format settings.
        return object instanceof GeneralStringFormat  &&  super.equals(object);
    }


}

/*
 * Reads and writes whole numbers through NumberFormatBase. parse runs the integer check, where any
 * decimal mark is invalid, and converts by digit count; write reports a fractional value and cuts
 * it.
 */
package com.garletia.flatfile.lexical.formats;

import com.garletia.flatfile.lexical.LexerBase;
import com.garletia.flatfile.lexical.LexicalException;
import com.garletia.flatfile.lexical.TypeFormatConstants.FillMode;
import com.garletia.flatfile.lexical.TypeFormatConstants.GenericType;
import com.garletia.flatfile.lexical.TypeFormatConstants.NumberSign;
import com.garletia.flatfile.lexical.WriterBase;

import java.io.IOException;

/** Whole numbers, read as Integer, Long or BigInteger by size. */
public class IntegerFormat extends NumberFormatBase {

    public IntegerFormat(String code, int minLength, int maxLength, NumberSign sign, boolean signRequired,
        FillMode fill) {
        // signRequired becomes explicitPlus, so with OPTIONAL placement a positive value is
        // written with '+'.
        super(code, minLength, maxLength, sign, signRequired, fill);
    }

    public GenericType genericType() {
        return GenericType.INTEGER;
    }

    public Object parse(LexerBase lexer) throws LexicalException {
        // The digit count picks the type: up to 9 digits gives Integer, 10 to 18 Long, more
        // BigInteger. For example "-1234567890" has 10 digits and gives a Long.
        return convertSizedInteger(lexer, checkIntegerFormat(lexer));
    }

    public void write(Object value, WriterBase writer) throws IOException {
        writer.startToken();
        writeIntegerValue(value, writer);
    }
}

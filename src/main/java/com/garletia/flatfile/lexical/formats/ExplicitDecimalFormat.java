/*
 * Reads and writes decimal numbers whose text carries the decimal mark, using the token checks and
 * padding of NumberFormatBase. parse edits the lexer's token buffer in place: grouping commas go
 * first, then checkNumber strips space fill, the sign and invalid characters and turns the mark
 * into '.'. The value is then built from lexer.token(). When allowDecimal is false, a decimal mark
 * counts as an invalid character, and values are written as whole numbers.
 */
package com.garletia.flatfile.lexical.formats;

import com.garletia.flatfile.lexical.LexerBase;
import com.garletia.flatfile.lexical.LexicalException;
import com.garletia.flatfile.lexical.TypeFormatConstants.FillMode;
import com.garletia.flatfile.lexical.TypeFormatConstants.GenericType;
import com.garletia.flatfile.lexical.TypeFormatConstants.NumberSign;
import com.garletia.flatfile.lexical.WriterBase;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Decimal numbers with an explicit decimal mark (when allowDecimal), read as BigDecimal. With groupingSeparators a
 * ',' is skipped when read (unless ',' is the decimal mark).
 */
public class ExplicitDecimalFormat extends NumberFormatBase {
    private final boolean allowDecimal;
    private final boolean groupingSeparators;

    public ExplicitDecimalFormat(String code, int minLength, int maxLength, NumberSign sign, boolean allowDecimal,
        FillMode fill, boolean groupingSeparators, boolean allowImpliedDecimals, boolean positiveSign,
        boolean useParensForNegative) {
        // positiveSign becomes explicitPlus, so with OPTIONAL sign placement a positive value is
        // written with '+'.
        super(code, minLength, maxLength, sign, positiveSign, fill);
        this.allowDecimal = allowDecimal;
        this.groupingSeparators = groupingSeparators;
    }

    public GenericType genericType() {
        return GenericType.REAL;
    }

    public Object parse(LexerBase lexer) throws LexicalException {
        StringBuilder token = lexer.tokenBuilder();
        if (groupingSeparators && lexer.getDecimalMark() != ',') {
            // For example "1,234.5" becomes "1234.5". This is skipped when ',' is the decimal
            // mark, because deleting it would drop the fraction point.
            for (int i = token.indexOf(","); i >= 0; i = token.indexOf(",")) token.deleteCharAt(i);
        }
        int digits = checkNumber(lexer, allowDecimal);
        // Zero digits (an empty token, or one whose characters were all dropped) gives zero, since
        // text such as "" or "-" cannot be parsed as a BigDecimal.
        return digits == 0 ? BigDecimal.ZERO : new BigDecimal(lexer.token());
    }

    public void write(Object value, WriterBase writer) throws IOException {
        writer.startToken();
        BigDecimal dec = decimalOf(value, writer);
        // Without allowDecimal, a value with a fraction is reported by writeIntegerValue and then
        // written with the fraction cut toward zero.
        if (allowDecimal) writeDecimalValue(dec, writer);
        else writeIntegerValue(dec, writer);
    }
}

/*
 * Maps digit-only tokens to BigDecimal values whose last places digits are the fraction. Parsing
 * goes through the integer check, so a decimal mark is reported and dropped. Writing scales the
 * value up to a whole number and passes it to NumberFormatBase for sign and fill.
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
import java.math.BigInteger;
import java.math.RoundingMode;

/** Decimal numbers written as digits only, with a fixed number of implied decimal places ("1234" with 2 = 12.34). */
public class ImpliedDecimalFormat extends NumberFormatBase {
    private final int places;

    public ImpliedDecimalFormat(String code, int minLength, int maxLength, NumberSign sign, boolean explicitPlus,
        FillMode fill, int places) {
        super(code, minLength, maxLength, sign, explicitPlus, fill);
        this.places = places;
    }

    public GenericType genericType() {
        return GenericType.REAL;
    }

    public Object parse(LexerBase lexer) throws LexicalException {
        int digits = checkIntegerFormat(lexer);
        BigInteger unscaled = digits == 0 ? BigInteger.ZERO : new BigInteger(lexer.token());
        // The sign stays as a leading '-' in the token, so "-1234" with places 2 gives -12.34.
        return new BigDecimal(unscaled, places);
    }

    /** Rounds half up to the implied places. */
    public void write(Object value, WriterBase writer) throws IOException {
        writer.startToken();
        BigDecimal dec = decimalOf(value, writer);
        // With 2 places, 12.345 becomes 1234.5 and then rounds to 1235. After setScale(0),
        // toBigIntegerExact cannot fail.
        writeBigInteger(dec.movePointRight(places).setScale(0, RoundingMode.HALF_UP).toBigIntegerExact(), writer);
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals has already checked that the classes match, so the cast is valid.
        return super.equals(obj) && places == ((ImpliedDecimalFormat) obj).places;
    }
}

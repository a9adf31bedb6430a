package com.garletia.flatfile.lexical.formats;

import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition;
import com.garletia.flatfile.lexical.LexerBase;
import com.garletia.flatfile.lexical.LexicalException;
import com.garletia.flatfile.lexical.TypeFormatConstants.FillMode;
import com.garletia.flatfile.lexical.TypeFormatConstants.NumberSign;
import com.garletia.flatfile.lexical.WriterBase;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Base of the number formats. The length of a number counts its digits only, not its sign or decimal mark (when
 * written, they count too where {@link #lengthCountsSignAndMark()} says so). When read, space fill is stripped,
 * the sign is checked against the sign placement and left as a leading '-' for a negative value, and other characters are reported and dropped. When written, a positive value gets a '+' only
 * where the placement is ALWAYS_LEFT/ALWAYS_RIGHT or it is OPTIONAL with explicitPlus.
 */
public abstract class NumberFormatBase extends TypeFormatBase {
    private final NumberSign sign;
    protected final boolean explicitPlus;
    protected final FillMode fillMode;
    protected final char fillChar;

    protected NumberFormatBase(String code, int minLength, int maxLength, NumberSign sign, boolean explicitPlus,
        FillMode fillMode, char fillChar) {
        super(code, minLength, maxLength);
        this.sign = sign;
        this.explicitPlus = explicitPlus;
        this.fillMode = fillMode;
        this.fillChar = fillChar;
    }

    protected NumberFormatBase(String code, int minLength, int maxLength, NumberSign sign, boolean explicitPlus,
        FillMode fillMode) {
        this(code, minLength, maxLength, sign, explicitPlus, fillMode, fillMode == FillMode.ZEROES ? '0' : ' ');
    }

    public FillMode fillMode() {
        return fillMode;
    }

    /** Check an integer token (see class comment); returns the number of digits. */
    public int checkIntegerFormat(LexerBase lexer) throws LexicalException {
        return checkNumber(lexer, false);
    }

    /** Check a number token, allowing one decimal mark (the lexer's or '.', left as '.') when decimal is set. */
    protected int checkNumber(LexerBase lexer, boolean decimal) throws LexicalException {
        StringBuilder token = lexer.tokenBuilder();
        int start = 0;
        int end = token.length();
        while (start < end && token.charAt(start) == ' ') start++;
        while (end > start && token.charAt(end - 1) == ' ') end--;
        token.setLength(end);
        token.delete(0, start);
        boolean negative = false;
        if (token.length() > 0 && sign != NumberSign.UNSIGNED) {
            int at = sign == NumberSign.ALWAYS_RIGHT ? token.length() - 1 : 0;
            char ch = token.charAt(at);
            if (ch == '-' || (ch == '+' && sign != NumberSign.NEGATIVE_ONLY)) {
                negative = ch == '-';
                token.deleteCharAt(at);
            }
        }
        int digits = 0;
        boolean point = false;
        for (int i = 0; i < token.length(); i++) {
            char ch = token.charAt(i);
            if (ch >= '0' && ch <= '9') digits++;
            else if (decimal && !point && (ch == '.' || ch == lexer.getDecimalMark())) {
                point = true;
                token.setCharAt(i, '.');
            } else {
                invalidCharacter(ch, lexer);
                token.deleteCharAt(i--);
            }
        }
        checkLength(digits, lexer);
        if (negative) token.insert(0, '-');
        return digits;
    }

    /** Value of a checked integer token: Integer, Long or BigInteger by the number of digits. */
    public Number convertSizedInteger(LexerBase lexer, int digits) {
        String text = lexer.token();
        if (digits == 0) return Integer.valueOf(0);
        if (digits < 10) return Integer.valueOf(text);
        if (digits < 19) return Long.valueOf(text);
        return new BigInteger(text);
    }

    /** Value of a decimal token with an explicit decimal mark. */
    public BigDecimal convertPlainDecimal(LexerBase lexer) throws LexicalException {
        int digits = checkNumber(lexer, true);
        return digits == 0 ? BigDecimal.ZERO : new BigDecimal(lexer.token());
    }

    /** A number (or the text of one) as a BigDecimal, or null if not a number. */
    protected static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) return (BigDecimal) value;
        if (value instanceof String) {
            try {
                return new BigDecimal((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (value instanceof BigInteger) return new BigDecimal((BigInteger) value);
        if (value instanceof Double || value instanceof Float) return BigDecimal.valueOf(((Number) value).doubleValue());
        if (value instanceof Number) return BigDecimal.valueOf(((Number) value).longValue());
        return null;
    }

    /** A number value as a BigDecimal; another value is reported and taken as zero. */
    protected BigDecimal decimalOf(Object value, WriterBase writer) throws LexicalException {
        BigDecimal dec = toBigDecimal(value);
        if (dec != null) return dec;
        wrongType(value, writer);
        return BigDecimal.ZERO;
    }

    /** Write an integer value (a whole number of any Number type). */
    public void writeIntegerValue(Object value, WriterBase writer) throws IOException {
        BigDecimal dec = decimalOf(value, writer);
        try {
            writeBigInteger(dec.toBigIntegerExact(), writer);
        } catch (ArithmeticException e) {
            writer.error(this, ErrorCondition.INVALID_VALUE, "not an integer value " + value + " for " + code);
            writeBigInteger(dec.toBigInteger(), writer);
        }
    }

    public void writeBigInteger(BigInteger value, WriterBase writer) throws IOException {
        writePadded(value.abs().toString(), value.signum() < 0, writer);
    }

    /** Write a number with an explicit decimal mark where it has a fraction. */
    public void writeDecimalValue(Number value, WriterBase writer) throws IOException {
        BigDecimal dec = toBigDecimal(value);
        writePadded(dec.abs().toPlainString().replace('.', writer.getDecimalMark()), dec.signum() < 0, writer);
    }

    /** Whether the sign and the decimal mark count in the length with the digits (fixed-width fields). */
    protected boolean lengthCountsSignAndMark() {
        return false;
    }

    /** Write the digits of a number (with any decimal mark) with its sign and fill. */
    public void writePadded(String digits, boolean negative, WriterBase writer) throws IOException {
        char signChar = negative ? '-' : '+';
        boolean withSign = negative || sign == NumberSign.ALWAYS_LEFT || sign == NumberSign.ALWAYS_RIGHT
            || (sign == NumberSign.OPTIONAL && explicitPlus);
        int count = 0;
        for (int i = 0; i < digits.length(); i++) if (Character.isDigit(digits.charAt(i))) count++;
        if (lengthCountsSignAndMark()) count = digits.length() + (withSign ? 1 : 0);
        StringBuilder build = new StringBuilder();
        if (count > maxLength) {
            if (writeTruncationError()) writer.error(this, ErrorCondition.TOO_LONG, "value too long for " + code);
            digits = digits.substring(count - maxLength);
        } else if (count < minLength) {
            if (fillMode == FillMode.ZEROES) {
                fillPadding(minLength - count, fillChar, build);
            } else if (fillMode == FillMode.NONE) {
                writer.error(this, ErrorCondition.TOO_SHORT, "value too short for " + code);
            }
        }
        build.append(digits);
        if (negative && sign == NumberSign.UNSIGNED)
            writer.error(this, ErrorCondition.INVALID_VALUE, "negative value not allowed for " + code);
        if (withSign && sign == NumberSign.ALWAYS_RIGHT) build.append(signChar);
        else if (withSign) build.insert(0, signChar);
        if (count < minLength && (fillMode == FillMode.LEFT || fillMode == FillMode.RIGHT)) {
            StringBuilder fill = new StringBuilder();
            fillPadding(minLength - count, fillChar, fill);
            if (fillMode == FillMode.LEFT) build.append(fill);
            else build.insert(0, fill);
        }
        writer.writeToken(build.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        NumberFormatBase other = (NumberFormatBase) obj;
        return sign == other.sign && explicitPlus == other.explicitPlus && fillMode == other.fillMode
            && fillChar == other.fillChar;
    }

    @Override
    public int hashCode() {
        return super.hashCode() + sign.hashCode() + fillMode.hashCode();
    }
}

/*
 * Holds the type code and length bounds that every format shares. It defines equality by exact
 * class plus those values, and sends problems to the lexer's or writer's error handler with a
 * message naming the code. Subclasses call checkLength after reading and the report helpers when a
 * value does not fit. Whether processing goes on after a report depends on that handler.
 */
package com.garletia.flatfile.lexical.formats;

import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition;
import com.garletia.flatfile.lexical.LexerBase;
import com.garletia.flatfile.lexical.LexicalException;
import com.garletia.flatfile.lexical.TypeFormat;
import com.garletia.flatfile.lexical.WriterBase;

/** Base of the formats: type code, length bounds and error reports. */
public abstract class TypeFormatBase implements TypeFormat {
    protected final String code;
    protected final int minLength;
    protected final int maxLength;

    protected TypeFormatBase(String code, int minLength, int maxLength) {
        this.code = code;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public String typeCode() {
        return code;
    }

    public int minLength() {
        return minLength;
    }

    public int maxLength() {
        return maxLength;
    }

    /** Append count fill characters. */
    public static void fillPadding(int count, char fill, StringBuilder builder) {
        // A count of zero or less appends nothing.
        for (int i = 0; i < count; i++) builder.append(fill);
    }

    /** Whether a value longer than the maximum length is reported when written (it is cut if the handler returns). */
    public boolean writeTruncationError() {
        // Both write paths shown cut the value whatever this returns. Returning false only
        // silences the report.
        return true;
    }

    public void wrongType(Object value, WriterBase writer) throws LexicalException {
        writer.error(this, ErrorCondition.WRONG_TYPE,
            "wrong value type " + (value == null ? "null" : value.getClass().getName()) + " for " + code);
    }

    public void invalidCharacter(char ch, LexerBase lexer) throws LexicalException {
        lexer.error(this, ErrorCondition.INVALID_CHARACTER, "invalid character '" + ch + "' in " + code + " value");
    }

    /** Report a read value of the given length outside the bounds. */
    protected void checkLength(int length, LexerBase lexer) throws LexicalException {
        // Both bounds are inclusive: a length equal to minLength or maxLength passes.
        if (length < minLength) lexer.error(this, ErrorCondition.TOO_SHORT, "value too short for " + code);
        else if (length > maxLength) lexer.error(this, ErrorCondition.TOO_LONG, "value too long for " + code);
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing exact classes means a subclass never equals a different class, which makes the
        // casts in the subclasses' equals valid.
        if (obj == null || obj.getClass() != getClass()) return false;
        TypeFormatBase other = (TypeFormatBase) obj;
        return code.equals(other.code) && minLength == other.minLength && maxLength == other.maxLength;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal formats hash alike.
        return code.hashCode() * 31 + minLength * 7 + maxLength;
    }
}

/*
 * Template for formats whose token is text. parse checks the length and strips fill in the lexer's
 * token buffer before the subclass's parseToken converts it. write takes the subclass's buildToken
 * text, cuts or pads it to the length bounds and passes it to the writer. Subclasses handle only
 * the conversion, while the length and fill rules live here.
 */
package com.garletia.flatfile.lexical.formats;

import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition;
import com.garletia.flatfile.lexical.LexerBase;
import com.garletia.flatfile.lexical.LexicalException;
import com.garletia.flatfile.lexical.TypeFormatConstants.FillMode;
import com.garletia.flatfile.lexical.WriterBase;

import java.io.IOException;

/**
 * Format whose token is text: the length is checked, space fill is stripped when read (trailing for LEFT, leading
 * for RIGHT) and added when a value is shorter than the minimum length (ZEROES adds leading zeroes).
 */
public abstract class StringFormatBase extends TypeFormatBase {
    protected final FillMode fillMode;

    protected StringFormatBase(String code, int minLength, int maxLength, FillMode fillMode) {
        super(code, minLength, maxLength);
        this.fillMode = fillMode;
    }

    /** Value of the lexer's current token (fill already stripped). */
    public abstract Object parseToken(LexerBase lexer) throws LexicalException;

    /** Text of a value, before fill. */
    public abstract String buildToken(Object value, WriterBase writer) throws LexicalException;

    public Object parse(LexerBase lexer) throws LexicalException {
        StringBuilder token = lexer.tokenBuilder();
        // The length is checked before fill is stripped, so padding counts toward the bounds, as
        // it does in a fixed-width field.
        checkLength(token.length(), lexer);
        if (fillMode == FillMode.LEFT) {
            int end = token.length();
            while (end > 0 && token.charAt(end - 1) == ' ') end--;
            token.setLength(end);
        } else if (fillMode == FillMode.RIGHT) {
            int start = 0;
            while (start < token.length() && token.charAt(start) == ' ') start++;
            token.delete(0, start);
        }
        return parseToken(lexer);
    }

    public void write(Object value, WriterBase writer) throws IOException {
        writer.startToken();
        String text = buildToken(value, writer);
        int length = text.length();
        if (length > maxLength) {
            if (writeTruncationError()) writer.error(this, ErrorCondition.TOO_LONG, "value too long for " + code);
            // The leading maxLength characters are kept: "ABCDEF" with maximum 4 gives "ABCD".
            // This is reached only when the error handler returns.
            text = text.substring(0, maxLength);
        } else if (length < minLength) {
            StringBuilder build = new StringBuilder();
            switch (fillMode) {
                case LEFT:
                    build.append(text);
                    // With LEFT, "AB" and minimum 5 gives "AB" followed by three spaces.
                    fillPadding(minLength - length, ' ', build);
                    break;
                case RIGHT:
                case ZEROES:
                    // With ZEROES, "42" and minimum 5 gives "00042". RIGHT pads with spaces in the
                    // same place.
                    fillPadding(minLength - length, fillMode == FillMode.RIGHT ? ' ' : '0', build);
                    build.append(text);
                    break;
                default:
                    // NONE, and any other mode, reports the short value and writes it unpadded.
                    writer.error(this, ErrorCondition.TOO_SHORT, "value too short for " + code);
                    build.append(text);
            }
            text = build.toString();
        }
        writer.writeToken(text);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && fillMode == ((StringFormatBase) obj).fillMode;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal formats hash alike.
        return super.hashCode() + fillMode.hashCode();
    }
}

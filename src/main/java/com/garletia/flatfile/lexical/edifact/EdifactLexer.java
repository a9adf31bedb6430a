package com.garletia.flatfile.lexical.edifact;

import com.garletia.flatfile.lexical.DelimiterLexer;
import com.garletia.flatfile.lexical.EdiConstants.ItemType;
import com.garletia.flatfile.lexical.LexicalException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * EDIFACT lexer. The separators come from a UNA service string advice (component, data, decimal mark, release,
 * repetition, terminator; a space for none), else the defaults ':' '+' '.' '?' '\'' with '*' as repetition
 * separator from syntax version 4, or the IS1-IS4 characters (no release) when the UNB uses them (UNOB). A UNA
 * before a later UNB in the same input sets the separators anew.
 */
public class EdifactLexer extends DelimiterLexer {

    public EdifactLexer(InputStream is, Charset charset, int substitutionChar) {
        super(is, substitutionChar);
        reader = new BufferedReader(new InputStreamReader(stream, charset));
    }

    /** Restricts the characters to those allowed (null for any), as a syntax identifier does. */
    public void restrict(boolean[] allowed, int substitution) {
        allowedChars = allowed;
        substitutionChar = substitution;
    }

    /** Read the service string advice, if any, and the UNB tag; leaves the lexer on that tag. */
    @Override
    public void init() throws LexicalException {
        try {
            advance(ItemType.SEGMENT);
            if (!"UNB".equals(segmentTag)) throw new LexicalException("Interchange does not start with 'UNB'");
        } catch (LexicalException e) {
            throw e;
        } catch (IOException e) {
            throw new LexicalException("Interchange aborted due to error reading header", e);
        }
    }

    private static int optional(char ch) {
        return ch == ' ' ? -1 : ch;
    }

    @Override
    protected void advance(ItemType type) throws IOException {
        if (type == ItemType.SEGMENT) {
            String head = peekSegmentStart(10);
            if (head.startsWith("UNA")) {
                if (head.length() < 9) throw new LexicalException("UNA segment too short");
                componentSeparator = head.charAt(3);
                dataSeparator = head.charAt(4);
                decimalMark = head.charAt(5);
                releaseIndicator = optional(head.charAt(6));
                repetitionSeparator = optional(head.charAt(7));
                segmentTerminator = head.charAt(8);
                reader.skip(9);
            } else if (head.startsWith("UNB\u001D")) {
                componentSeparator = '\u001F';
                dataSeparator = '\u001D';
                releaseIndicator = -1;
                repetitionSeparator = '\u001E';
                segmentTerminator = '\u001C';
            } else if (head.startsWith("UNB+")) {
                componentSeparator = ':';
                dataSeparator = '+';
                decimalMark = '.';
                releaseIndicator = '?';
                repetitionSeparator = head.length() == 10 && head.charAt(8) == ':' && head.charAt(9) == '4' ? '*' : -1;
                segmentTerminator = '\'';
            }
        }
        super.advance(type);
    }

    /** The separators: data, component, repetition, terminator and release (a space for none). */
    public String getDelimiters() {
        return new String(new char[] {(char) dataSeparator, (char) componentSeparator,
            repetitionSeparator < 0 ? ' ' : (char) repetitionSeparator, (char) segmentTerminator,
            releaseIndicator < 0 ? ' ' : (char) releaseIndicator});
    }
}

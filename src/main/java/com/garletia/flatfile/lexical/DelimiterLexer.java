package com.garletia.flatfile.lexical;

import com.garletia.flatfile.lexical.EdiConstants.ItemType;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lexer for text built with separator characters. A subclass sets the separators (-1 for none) and the reader,
 * and reads the start of the input in {@link #init()}. Line breaks before a segment tag are skipped.
 */
public abstract class DelimiterLexer extends LexerBase {
    protected int segmentTerminator = -1;
    protected int dataSeparator = -1;
    protected int componentSeparator = -1;
    protected int repetitionSeparator = -1;
    protected int releaseIndicator = -1;
    protected int subCompSeparator = -1;
    protected int tagDelimiter = -1;
    /** Allowed flag for each character code (null for all): another character is reported as INVALID_CHARACTER
     * and read as the substitution character, when one is set. */
    protected boolean[] allowedChars;

    protected DelimiterLexer(InputStream is, int substitutionChar) {
        super(is);
        this.substitutionChar = substitutionChar;
    }

    @Override
    public void advance() throws IOException {
        advance(nextType);
    }

    /** Read the next token as an item of the given type, counting it and noting the separator after it. */
    protected void advance(ItemType type) throws IOException {
        token.setLength(0);
        int ch = type == ItemType.END ? -1 : reader.read();
        if (type == ItemType.SEGMENT) {
            while (ch == '\r' || ch == '\n') ch = reader.read();
            if (ch < 0) type = ItemType.END;
        }
        currentType = type;
        switch (type) {
            case SEGMENT:
                segmentNumber++;
                elementNumber = 0;
                repetitionNumber = 0;
                componentNumber = 0;
                subComponentNumber = 0;
                break;
            case DATA_ELEMENT:
                elementNumber++;
                repetitionNumber = 0;
                componentNumber = 0;
                subComponentNumber = 0;
                break;
            case REPETITION:
                repetitionNumber++;
                componentNumber = 0;
                subComponentNumber = 0;
                break;
            case COMPONENT:
                componentNumber++;
                subComponentNumber = 0;
                break;
            case SUB_COMPONENT:
                subComponentNumber++;
                break;
            default:
                nextType = ItemType.END;
                return;
        }
        while (true) {
            if (ch < 0) {
                nextType = ItemType.END;
                break;
            } else if (ch == releaseIndicator) {
                handleEscape(token);
            } else if (ch == segmentTerminator) {
                nextType = ItemType.SEGMENT;
                break;
            } else if (ch == dataSeparator || (type == ItemType.SEGMENT && ch == tagDelimiter)) {
                nextType = ItemType.DATA_ELEMENT;
                break;
            } else if (ch == repetitionSeparator) {
                nextType = ItemType.REPETITION;
                break;
            } else if (ch == componentSeparator) {
                nextType = ItemType.COMPONENT;
                break;
            } else if (ch == subCompSeparator) {
                nextType = ItemType.SUB_COMPONENT;
                break;
            } else {
                if (allowedChars != null && (ch >= allowedChars.length || !allowedChars[ch])) {
                    error(null, ErrorHandler.ErrorCondition.INVALID_CHARACTER, "invalid character '" + (char) ch + "'");
                    if (substitutionChar >= 0) ch = substitutionChar;
                }
                token.append((char) ch);
            }
            ch = reader.read();
        }
        if (type == ItemType.SEGMENT) segmentTag = token.toString();
    }

    /** Skip line breaks, then look at up to count characters ahead without reading them (the reader must support
     * mark). */
    protected String peekSegmentStart(int count) throws IOException {
        int ch;
        do {
            reader.mark(count + 1);
            ch = reader.read();
        } while (ch == '\r' || ch == '\n');
        StringBuilder build = new StringBuilder();
        while (ch >= 0) {
            build.append((char) ch);
            if (build.length() == count) break;
            ch = reader.read();
        }
        reader.reset();
        return build.toString();
    }

    /** Handle the character after a release indicator: by default it is taken literally. */
    public void handleEscape(StringBuilder build) throws IOException {
        int ch = reader.read();
        if (ch >= 0) build.append((char) ch);
    }
}

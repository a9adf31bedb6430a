package com.garletia.flatfile.lexical;

import com.garletia.flatfile.lexical.EdiConstants.ItemType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads EDI text one token at a time. The current token is of {@link #currentType()} (the kind of item the
 * separator before it starts; SEGMENT for a segment tag), and {@link #nextType()} tells what the separator after
 * it starts. Element numbers count from 1 (0 is the segment tag); component, sub-component and repetition numbers
 * count from 0 within their element.
 */
public abstract class LexerBase {
    protected InputStream stream;
    protected Reader reader;
    protected ErrorHandler handler;
    protected final StringBuilder token = new StringBuilder();
    protected ItemType currentType = ItemType.SEGMENT;
    protected ItemType nextType = ItemType.SEGMENT;
    protected String segmentTag = "";
    protected int segmentNumber;
    protected int elementNumber;
    protected int componentNumber;
    protected int subComponentNumber;
    protected int repetitionNumber;
    protected int substitutionChar = -1;
    protected char decimalMark = '.';

    protected LexerBase(InputStream is) {
        stream = is;
    }

    /** Read the start of the input, leaving the lexer on the first token. */
    public abstract void init() throws LexicalException;

    /** Move to the next token. */
    public abstract void advance() throws IOException;

    public String token() {
        return token.toString();
    }

    public StringBuilder tokenBuilder() {
        return token;
    }

    public boolean hasData() {
        return token.length() > 0;
    }

    public ItemType currentType() {
        return currentType;
    }

    public ItemType nextType() {
        return nextType;
    }

    public String segmentTag() {
        return segmentTag;
    }

    public int getSegmentNumber() {
        return segmentNumber;
    }

    public int getElementNumber() {
        return elementNumber;
    }

    public int getComponentNumber() {
        return componentNumber;
    }

    public int getSubComponentNumber() {
        return subComponentNumber;
    }

    public int getRepetitionNumber() {
        return repetitionNumber;
    }

    public char getDecimalMark() {
        return decimalMark;
    }

    /** Skip the rest of the current segment (all of it when on its tag), stopping on the next segment or the end. */
    public void discardSegment() throws IOException {
        if (currentType == ItemType.END) return;
        do {
            advance();
        } while (currentType != ItemType.SEGMENT && currentType != ItemType.END);
    }

    public void setHandler(ErrorHandler handler) {
        this.handler = handler;
    }

    /** Report an error in the current token; without a handler it is thrown. */
    public void error(TypeFormat typ, ErrorHandler.ErrorCondition error, String explain) throws LexicalException {
        if (handler == null) throw new LexicalException(explain);
        handler.error(typ, error, explain);
    }

    public void close() throws IOException {
        if (reader != null) reader.close();
        else if (stream != null) stream.close();
    }
}

package com.garletia.flatfile.lexical;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/** Writes EDI text token by token. */
public abstract class WriterBase {
    protected final java.io.Writer writer;
    protected ErrorHandler handler;
    protected int segmentCount;
    protected char decimalMark = '.';

    protected WriterBase(OutputStream os, Charset encoding) {
        writer = new BufferedWriter(new OutputStreamWriter(os, encoding));
    }

    /** Start a token; the format then writes it with {@link #writeToken(String)}. */
    public void startToken() {
    }

    /** Write the text of a token. */
    public void writeToken(String text) throws IOException {
        writer.write(text);
    }

    /** Number of segments ended so far. */
    public int getSegmentCount() {
        return segmentCount;
    }

    public char getDecimalMark() {
        return decimalMark;
    }

    public void setHandler(ErrorHandler handler) {
        this.handler = handler;
    }

    /** Report an error in a value being written; without a handler it is thrown. */
    public void error(TypeFormat typ, ErrorHandler.ErrorCondition error, String explain) throws LexicalException {
        if (handler == null) throw new WriteException(explain);
        handler.error(typ, error, explain);
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void close() throws IOException {
        writer.close();
    }
}

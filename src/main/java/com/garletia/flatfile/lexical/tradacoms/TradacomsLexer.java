/*
 * Tokenises a TRADACOMS stream on fixed delimiters: ' ends a segment, + separates data elements, :
 * separates components, ? releases the next character and = ends the segment tag. init must run
 * first, because it consumes and checks the opening STX= header before the normal advance loop
 * takes over.
 */
package com.garletia.flatfile.lexical.tradacoms;

import com.garletia.flatfile.lexical.DelimiterLexer;
import com.garletia.flatfile.lexical.EdiConstants;
import com.garletia.flatfile.lexical.LexicalException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class TradacomsLexer extends DelimiterLexer {

    public TradacomsLexer( InputStream is, Charset charset, int substitutionChar) {
        super(is,-1);
        this.substitutionChar = substitutionChar;
        this.segmentTerminator = '\'';
        this.dataSeparator = '+';
        this.componentSeparator = ':';
        // -1 marks a delimiter as unused, so no character is treated as a repetition or
        // sub-component separator.
        this.repetitionSeparator = -1; // NONE
        this.releaseIndicator = '?';
        this.subCompSeparator = -1;
        this.tagDelimiter = '=';
        // The reader wraps the inherited stream, so every later read, including the header check
        // in init, goes through this decoder.
        this.reader = new BufferedReader(new InputStreamReader(stream, charset));
    }

    @Override
    public void init() throws LexicalException {
        // Exactly four chars are compared, so input starting with STX= passes while any other
        // start, or a shorter file, fails with an unchecked error.
        char[] chrs = new char[4];
        try {
            reader.read(chrs);
            String tag = new String(chrs);
            if (!"STX=".equals(tag)) {
                throw new RuntimeException("Message does not start with 'STX='");
            }
            // The tag is set by hand because the header characters were read directly rather than
            // through advance.
            this.segmentTag = "STX";
            advance(EdiConstants.ItemType.DATA_ELEMENT);  // this leaves the first data element of the file as the 'next'
            this.elementNumber = 1;
        } catch (IOException e) {
            throw new LexicalException("Message aborted due to error reading header", e);
        }
    }

    @Override
    public void handleEscape(StringBuilder build) throws IOException {
        // The character after the release indicator is kept literally, so ?+ yields + in the data;
        // at end of stream (-1) nothing is appended.
        int ch = reader.read();
        if (ch >= 0) {
            build.append((char)ch);
        }
    }
}

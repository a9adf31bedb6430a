/*
 * Writes TRADACOMS output with the same delimiters the lexer reads, handing the segment separator
 * string to the base writer. Escapes are built here, and nothing extra is written when output
 * starts or ends.
 */
package com.garletia.flatfile.lexical.tradacoms;

import com.garletia.flatfile.lexical.DelimiterWriter;
import com.garletia.flatfile.lexical.WriteException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

public class TradacomsWriter extends DelimiterWriter {

    public static final String TAG_TERMINATOR = "=";

    public TradacomsWriter(OutputStream os, Charset encoding, String segsep) {
        super(os, encoding, '+', ':', -1, -1, '\'', segsep, '=', '?', -1, '.', null);
    }
    @Override public String convertEscape(char ch) throws WriteException {
        StringBuilder build = new StringBuilder();
        // Escaping puts the release character in front, so + becomes ?+, which the lexer's
        // handleEscape turns back into +.
        build.append((char)this.releaseIndicator);   // always the same as the release indicator
        build.append(ch);
        return build.toString();
    }

    /**
     * Nothing is written at start or end, and props is ignored in both hooks.
     */
    @Override public void init(Map<String, Object> props) throws IOException {

    }
    @Override public void term(Map<String,Object>props) throws IOException {

    }

}

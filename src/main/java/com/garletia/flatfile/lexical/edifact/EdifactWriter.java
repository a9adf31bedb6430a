package com.garletia.flatfile.lexical.edifact;

import com.garletia.flatfile.lexical.DelimiterWriter;
import com.garletia.flatfile.lexical.WriteException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * EDIFACT writer: a separator in data is written after the release character. init writes the UNA service string
 * advice when the separators or decimal mark are not the defaults (':' '+' '.' '?' '*' or none, '\''); the
 * envelope segments are written as segments.
 */
public class EdifactWriter extends DelimiterWriter {

    public EdifactWriter(OutputStream os, Charset encoding, char dataSep, char componentSep, int repetitionSep,
        char segmentTerm, int release, String segmentSep, int substitution, char decimalMark, boolean[] allowedChars) {
        super(os, encoding, dataSep, componentSep, -1, repetitionSep, segmentTerm, segmentSep, -1, release,
            substitution, decimalMark, allowedChars);
    }

    @Override
    protected String convertEscape(char ch) throws WriteException {
        if (releaseIndicator < 0) throw new WriteException("unsupported character in data " + ch);
        return new String(new char[] {(char) releaseIndicator, ch});
    }

    private static char optional(int ch) {
        return ch < 0 ? ' ' : (char) ch;
    }

    /** Write the UNA service string advice. */
    public void writeServiceAdvice() throws IOException {
        writer.write("UNA");
        writer.write(new char[] {(char) componentSeparator, (char) dataSeparator, decimalMark,
            optional(releaseIndicator), optional(repetitionSeparator), (char) segmentTerminator});
        if (segmentSeparator != null) writer.write(segmentSeparator);
    }

    @Override
    public void init(Map<String, Object> props) throws IOException {
        if (componentSeparator != ':' || dataSeparator != '+' || decimalMark != '.' || releaseIndicator != '?'
            || (repetitionSeparator != '*' && repetitionSeparator >= 0) || segmentTerminator != '\'')
            writeServiceAdvice();
    }

    @Override
    public void term(Map<String, Object> props) throws IOException {
    }
}

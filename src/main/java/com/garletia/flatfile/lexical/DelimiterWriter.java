package com.garletia.flatfile.lexical;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Writer for text built with separator characters (-1 for none). A character of a token that is a separator, or
 * that the allowed-character table (indexed by character code, null for all) leaves out, is written as the
 * substitution character when one is set and it is not a separator that the release indicator can escape;
 * otherwise as {@link #convertEscape(char)} gives it.
 */
public abstract class DelimiterWriter extends WriterBase {
    protected final int dataSeparator;
    protected final int componentSeparator;
    protected final int subCompSeparator;
    protected int repetitionSeparator;
    protected final int segmentTerminator;
    protected final String segmentSeparator;
    protected final int tagSeparator;
    protected int releaseIndicator;
    protected final int substitutionChar;
    protected final boolean[] allowedChars;
    protected int groupCount;
    private boolean tagPending;

    protected DelimiterWriter(OutputStream os, Charset encoding, int dataSep, int componentSep, int subComponentSep,
        int repetitionSep, int segmentTerm, String segmentSep, int tagSep, int release, int substitution,
        char decimalMark, boolean[] allowedChars) {
        super(os, encoding);
        dataSeparator = dataSep;
        componentSeparator = componentSep;
        subCompSeparator = subComponentSep;
        repetitionSeparator = repetitionSep;
        segmentTerminator = segmentTerm;
        segmentSeparator = segmentSep;
        tagSeparator = tagSep;
        releaseIndicator = release;
        substitutionChar = substitution;
        this.decimalMark = decimalMark;
        this.allowedChars = allowedChars;
    }

    /** Text that stands for a character that cannot be written as it is. */
    protected abstract String convertEscape(char ch) throws WriteException;

    /** Write the start of the interchange. */
    public abstract void init(Map<String, Object> props) throws IOException;

    /** Write the end of the interchange. */
    public abstract void term(Map<String, Object> props) throws IOException;

    private boolean isDelimiter(char ch) {
        return ch == dataSeparator || ch == componentSeparator || ch == subCompSeparator || ch == repetitionSeparator
            || ch == segmentTerminator || ch == tagSeparator || ch == releaseIndicator;
    }

    @Override
    public void writeToken(String text) throws IOException {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            boolean delim = isDelimiter(ch);
            boolean barred = allowedChars != null && (ch >= allowedChars.length || !allowedChars[ch]);
            if (delim && releaseIndicator >= 0) writer.write(convertEscape(ch));
            else if ((delim || barred) && substitutionChar >= 0) writer.write(substitutionChar);
            else if (delim || barred) writer.write(convertEscape(ch));
            else writer.write(ch);
        }
    }

    /** Write a segment tag; the next data separator is the tag separator, when there is one. */
    public void writeSegmentTag(String tag) throws IOException {
        writer.write(tag);
        tagPending = tagSeparator >= 0;
    }

    private void writeSeparator(int sep, String name) throws IOException {
        if (sep < 0) throw new WriteException("no " + name + " separator defined");
        writer.write(sep);
    }

    public void writeDataSeparator() throws IOException {
        if (tagPending) {
            tagPending = false;
            writer.write(tagSeparator);
        } else writeSeparator(dataSeparator, "data");
    }

    public void writeComponentSeparator() throws IOException {
        writeSeparator(componentSeparator, "component");
    }

    public void writeSubcomponentSeparator() throws IOException {
        writeSeparator(subCompSeparator, "sub-component");
    }

    public void writeRepetitionSeparator() throws IOException {
        writeSeparator(repetitionSeparator, "repetition");
    }

    /** End a segment: the terminator, then the separator text (such as a line break) when set. */
    public void writeSegmentTerminator() throws IOException {
        tagPending = false;
        writer.write(segmentTerminator);
        if (segmentSeparator != null) writer.write(segmentSeparator);
        segmentCount++;
    }

    /** Count a functional group, for the interchange trailer. */
    public void countGroup() {
        groupCount++;
    }

    /** The value of a required property. */
    public Object getRequired(String key, Map<String, Object> props) throws WriteException {
        Object value = props.get(key);
        if (value == null) throw new WriteException("missing required value '" + key + "'");
        return value;
    }

    /** Write a property (or the default when absent; null default = required) followed by a data separator. */
    public void writeProperty(String key, Map<String, Object> props, String dflt, TypeFormat format)
        throws IOException {
        Object value = props.get(key);
        if (value == null) value = dflt == null ? getRequired(key, props) : dflt;
        format.write(value, this);
        writeDataSeparator();
    }
}

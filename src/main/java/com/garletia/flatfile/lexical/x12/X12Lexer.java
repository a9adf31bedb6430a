package com.garletia.flatfile.lexical.x12;

import com.garletia.flatfile.lexical.DelimiterLexer;
import com.garletia.flatfile.lexical.EdiConstants.ItemType;
import com.garletia.flatfile.lexical.LexicalException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * X12 lexer. The separators come from each fixed-length ISA segment: the data separator after "ISA", the
 * repetition separator in ISA11 (from version 00402 on), the component separator in ISA16 and the segment
 * terminator after it. Within the ISA itself only the data separator and the terminator separate.
 */
public class X12Lexer extends DelimiterLexer {
    private static final int ISA_LENGTH = 106;
    private int nextComponent = -1;
    private int nextRepetition = -1;

    public X12Lexer(InputStream is, Charset charset, int substitutionChar) {
        super(is, substitutionChar);
        reader = new BufferedReader(new InputStreamReader(stream, charset));
    }

    /** Read the first ISA; leaves the lexer on its tag. */
    @Override
    public void init() throws LexicalException {
        try {
            if (!peekSegmentStart(3).equals("ISA")) throw new LexicalException("Interchange does not start with 'ISA'");
            advance(ItemType.SEGMENT);
        } catch (LexicalException e) {
            throw e;
        } catch (IOException e) {
            throw new LexicalException("Interchange aborted due to error reading header", e);
        }
    }

    @Override
    protected void advance(ItemType type) throws IOException {
        if (type == ItemType.SEGMENT) {
            componentSeparator = nextComponent;
            repetitionSeparator = nextRepetition;
            if (peekSegmentStart(3).equals("ISA")) {
                String isa = peekSegmentStart(ISA_LENGTH);
                if (isa.length() < ISA_LENGTH) throw new LexicalException("ISA segment too short");
                dataSeparator = isa.charAt(3);
                nextRepetition = isa.substring(84, 89).compareTo("00402") >= 0 ? isa.charAt(82) : -1;
                nextComponent = isa.charAt(104);
                segmentTerminator = isa.charAt(105);
                componentSeparator = -1;
                repetitionSeparator = -1;
            }
        }
        super.advance(type);
    }

    /** The separators of the current interchange: data, component, repetition ('U' for none) and terminator. */
    public String getDelimiters() {
        return new String(new char[] {(char) dataSeparator, (char) nextComponent,
            nextRepetition < 0 ? 'U' : (char) nextRepetition, (char) segmentTerminator});
    }
}

/*
 * Maps each HL7 character-set choice to a java.nio Charset, resolved once when the enum loads.
 */
package org.mule.modules.edi.hl7;

import java.nio.charset.Charset;

/**
 * Character encodings of HL7 messages (the MSH-18 character sets), each with its Java charset.
 */
public enum HL7CharacterEncoding {
    ASCII("US-ASCII"),
    ISO8859_1("ISO-8859-1"),
    ISO8859_2("ISO-8859-2"),
    ISO8859_3("ISO-8859-3"),
    ISO8859_4("ISO-8859-4"),
    ISO8859_5("ISO-8859-5"),
    ISO8859_6("ISO-8859-6"),
    ISO8859_7("ISO-8859-7"),
    ISO8859_8("ISO-8859-8"),
    ISO8859_9("ISO-8859-9"),
    JIS_X0201("JIS_X0201"),
    JIS_X0208("x-JIS0208"),
    JIS_X0212("JIS_X0212-1990"),
    GB18030("GB18030"),
    EUC_TW("x-EUC-TW"),
    BIG5("Big5"),
    UTF8("UTF-8"),
    UTF16("UTF-16");

    public final Charset characterSet;

    HL7CharacterEncoding(String name) {
        // Charset.forName throws if the runtime lacks the named charset, so one unsupported name
        // fails the whole enum's initialisation.
        this.characterSet = Charset.forName(name);
    }
}

/*
 * Converts text tokens of variable precision to XMLGregorianCalendar values and back, in one of
 * three digit layouts chosen by the variation. parseToken matches the token against the
 * variation's pattern and sets only the fields that were present. It returns the calendar only
 * when it is valid; otherwise it reports INVALID_VALUE through the lexer and returns the raw text.
 * buildToken writes only the defined fields, zero-padded, so a calendar read from a short token is
 * written back in that same short form. The shared DatatypeFactory and the patterns are static.
 */
package com.garletia.flatfile.lexical.formats;

import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition;
import com.garletia.flatfile.lexical.LexerBase;
import com.garletia.flatfile.lexical.LexicalException;
import com.garletia.flatfile.lexical.TypeFormatConstants.FillMode;
import com.garletia.flatfile.lexical.TypeFormatConstants.GenericType;
import com.garletia.flatfile.lexical.WriterBase;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates and times of variable precision as XMLGregorianCalendar, only the given fields set: DATE is
 * YYYY[MM[DD]], DATETIME YYYY[MM[DD[HH[MM[SS[.S[S[S[S]]]]]]]]][+/-ZZZZ], TIME HH[MM[SS[.S[S[S[S]]]]]][+/-ZZZZ].
 */
public class XmlDateFormat extends StringFormatBase {

    public enum Variation {
        DATE, DATETIME, TIME
    }

    /**
     * Has only three groups, so groupCount() is 3 and parseToken never reaches its time branch for
     * DATE.
     */
    private static final Pattern DATE = Pattern.compile("(\\d{4})(\\d{2})?(\\d{2})?");
    /**
     * The nesting lets a field appear only after all the fields before it. Groups 1 to 6 run from
     * year to second, group 7 is the fraction with its dot and group 8 is the signed zone.
     */
    private static final Pattern DATETIME =
        Pattern.compile("(\\d{4})(?:(\\d{2})(?:(\\d{2})(?:(\\d{2})(?:(\\d{2})(?:(\\d{2})(\\.\\d{1,4})?)?)?)?)?)?([+-]\\d{4})?");
    /**
     * The three empty groups keep the time fields at groups 4 to 8, as in DATETIME. They match "",
     * which field() turns into FIELD_UNDEFINED, so year, month and day stay unset.
     */
    private static final Pattern TIME = Pattern.compile("()()()(\\d{2})(?:(\\d{2})(?:(\\d{2})(\\.\\d{1,4})?)?)?([+-]\\d{4})?");

    private static final DatatypeFactory FACTORY;

    static {
        try {
            FACTORY = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            // Failing here makes the class fail to initialise, so no format of this kind can be
            // used.
            throw new IllegalStateException(e);
        }
    }

    private final Variation variation;

    public XmlDateFormat(String code, int minLength, int maxLength, Variation variation) {
        // No fill mode, because the token length varies with the precision given.
        super(code, minLength, maxLength, FillMode.NONE);
        this.variation = variation;
    }

    public GenericType genericType() {
        return variation == Variation.DATE ? GenericType.DATE
            : variation == Variation.TIME ? GenericType.TIME : GenericType.DATETIME;
    }

    private static int field(Matcher m, int group) {
        String text = m.group(group);
        // A group that did not take part gives null, and TIME's placeholder groups give "". The
        // groups hold digits only, so parseInt sees only digit strings.
        return text == null || text.isEmpty() ? DatatypeConstants.FIELD_UNDEFINED : Integer.parseInt(text);
    }

    public Object parseToken(LexerBase lexer) throws LexicalException {
        String text = lexer.token();
        Matcher m = (variation == Variation.DATE ? DATE : variation == Variation.TIME ? TIME : DATETIME).matcher(text);
        try {
            if (m.matches()) {
                XMLGregorianCalendar cal = FACTORY.newXMLGregorianCalendar();
                cal.setYear(field(m, 1));
                cal.setMonth(field(m, 2));
                cal.setDay(field(m, 3));
                // True for TIME and DATETIME, which have eight groups.
                if (m.groupCount() > 3) {
                    cal.setTime(field(m, 4), field(m, 5), field(m, 6));
                    // "0" + ".25" gives 0.25.
                    if (m.group(7) != null) cal.setFractionalSecond(new BigDecimal("0" + m.group(7)));
                    String zone = m.group(8);
                    if (zone != null) {
                        // "-0530" gives 5 * 60 + 30 = 330 minutes, which is then negated to -330.
                        int minutes = Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(3));
                        cal.setTimezone(zone.charAt(0) == '-' ? -minutes : minutes);
                    }
                }
                // Out-of-range values either make the setters throw IllegalArgumentException (for
                // example month 13) or fail isValid. Both fall through to the error below.
                if (cal.isValid()) return cal;
            }
        } catch (IllegalArgumentException e) {
            // reported below
        }
        lexer.error(this, ErrorCondition.INVALID_VALUE, "invalid " + variation + " value '" + text + "' for " + code);
        // If lexer.error returns, the unparsed text stands as the value.
        return text;
    }

    private static void append(StringBuilder build, int value, int digits) {
        // An undefined field writes nothing, which is what lets partial values round-trip. A
        // defined field is left-padded with zeros, so 7 with 2 digits gives "07".
        if (value == DatatypeConstants.FIELD_UNDEFINED) return;
        String text = Integer.toString(value);
        fillPadding(digits - text.length(), '0', build);
        build.append(text);
    }

    public String buildToken(Object value, WriterBase writer) throws LexicalException {
        XMLGregorianCalendar cal;
        // A GregorianCalendar is converted to a calendar with all fields defined, so its full form
        // is written.
        if (value instanceof XMLGregorianCalendar) cal = (XMLGregorianCalendar) value;
        else if (value instanceof GregorianCalendar) cal = FACTORY.newXMLGregorianCalendar((GregorianCalendar) value);
        else {
            wrongType(value, writer);
            return String.valueOf(value);
        }
        StringBuilder build = new StringBuilder();
        // TIME writes no date fields even when the calendar has them.
        if (variation != Variation.TIME) {
            append(build, cal.getYear(), 4);
            append(build, cal.getMonth(), 2);
            append(build, cal.getDay(), 2);
        }
        if (variation != Variation.DATE) {
            append(build, cal.getHour(), 2);
            append(build, cal.getMinute(), 2);
            append(build, cal.getSecond(), 2);
            BigDecimal fraction = cal.getFractionalSecond();
            // A fraction of 0.25 gives "0.25", and dropping the leading "0" leaves ".25". A zero
            // fraction is left out.
            if (fraction != null && fraction.signum() != 0) build.append(fraction.toPlainString().substring(1));
            int zone = cal.getTimezone();
            if (zone != DatatypeConstants.FIELD_UNDEFINED) {
                build.append(zone < 0 ? '-' : '+');
                // -330 gives "-", then "05" and "30".
                append(build, Math.abs(zone) / 60, 2);
                append(build, Math.abs(zone) % 60, 2);
            }
        }
        return build.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Formats that differ only in variation are not equal.
        return super.equals(obj) && variation == ((XmlDateFormat) obj).variation;
    }
}

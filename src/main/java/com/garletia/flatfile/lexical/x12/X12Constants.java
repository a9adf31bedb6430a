package com.garletia.flatfile.lexical.x12;

import com.garletia.flatfile.lexical.TypeFormat;
import com.garletia.flatfile.lexical.TypeFormatConstants.FillMode;
import com.garletia.flatfile.lexical.TypeFormatConstants.NumberSign;
import com.garletia.flatfile.lexical.formats.DateFormat;
import com.garletia.flatfile.lexical.formats.ExplicitDecimalFormat;
import com.garletia.flatfile.lexical.formats.GeneralStringFormat;
import com.garletia.flatfile.lexical.formats.ImpliedDecimalFormat;
import com.garletia.flatfile.lexical.formats.IntegerFormat;
import com.garletia.flatfile.lexical.formats.TimeFormat;

/** X12 character sets, error kinds, data types and the formats of the interchange envelope. */
public final class X12Constants {
    private X12Constants() {
    }

    /** Characters allowed in data: the X12 basic set, the extended set (all printable ASCII), or any. */
    public enum CharacterRestriction {
        BASIC, EXTENDED, UNRESTRICTED;

        private boolean[] flags;

        /** Allowed flag for each character code. */
        public synchronized boolean[] flags() {
            if (flags == null) {
                flags = new boolean[this == UNRESTRICTED ? 65536 : 128];
                for (int ch = 0; ch < flags.length; ch++) {
                    switch (this) {
                        case BASIC:
                            flags[ch] = (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || " !\"&'()*+,-./:;?=".indexOf(ch) >= 0;
                            break;
                        case EXTENDED:
                            flags[ch] = ch >= ' ' && ch < 127;
                            break;
                        default:
                            flags[ch] = true;
                    }
                }
            }
            return flags;
        }
    }

    public enum ErrorType {
        INTERCHANGE_NOTE, GROUP_SYNTAX, TRANSACTION_SYNTAX, SEGMENT_SYNTAX, ELEMENT_SYNTAX
    }

    public enum ErrorLevel {
        ROOT_LEVEL, INTERCHANGE_LEVEL, GROUP_LEVEL, TRANSACTION_LEVEL
    }

    /**
     * Format for an X12 data type: AN, ID and B are text, DT a date (Calendar), TM a time (Integer milliseconds),
     * N and N0 an integer, N1 to N9 a number with implied decimal places, R a decimal number.
     */
    public static TypeFormat buildType(String type, int minLength, int maxLength) {
        String norm = type.toUpperCase();
        switch (norm) {
            case "AN":
            case "ID":
            case "B":
                return new GeneralStringFormat(type, minLength, maxLength, FillMode.LEFT);
            case "DT":
                return new DateFormat(type, minLength, maxLength);
            case "TM":
                return new TimeFormat(type, minLength, maxLength);
            case "N":
            case "N0":
                return new IntegerFormat(type, minLength, maxLength, NumberSign.NEGATIVE_ONLY, false, FillMode.ZEROES);
            case "R":
                return new ExplicitDecimalFormat(type, minLength, maxLength, NumberSign.NEGATIVE_ONLY, true,
                    FillMode.ZEROES, false, false, false, false);
            default:
                if (norm.length() == 2 && norm.charAt(0) == 'N' && norm.charAt(1) >= '1' && norm.charAt(1) <= '9')
                    return new ImpliedDecimalFormat(type, minLength, maxLength, NumberSign.NEGATIVE_ONLY, false,
                        FillMode.ZEROES, norm.charAt(1) - '0');
                throw new IllegalArgumentException("Unknown X12 type code " + type);
        }
    }

    public static final TypeFormat VALID1 = buildType("ID", 1, 1);
    public static final TypeFormat VALID2 = buildType("ID", 2, 2);
    public static final TypeFormat VALID5 = buildType("ID", 5, 5);
    public static final TypeFormat VALAN10 = buildType("AN", 10, 10);
    public static final TypeFormat VALAN15 = buildType("AN", 15, 15);
    public static final TypeFormat VALDT6 = buildType("DT", 6, 6);
    public static final TypeFormat VALTM4 = buildType("TM", 4, 4);
    public static final TypeFormat VALN9 = buildType("N0", 9, 9);
    public static final TypeFormat VALN1_5 = buildType("N0", 1, 5);
}

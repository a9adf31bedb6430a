package com.garletia.flatfile.lexical.edifact;

import com.garletia.flatfile.lexical.TypeFormat;
import com.garletia.flatfile.lexical.TypeFormatConstants.FillMode;
import com.garletia.flatfile.lexical.TypeFormatConstants.NumberSign;
import com.garletia.flatfile.lexical.formats.ExplicitDecimalFormat;
import com.garletia.flatfile.lexical.formats.GeneralStringFormat;

/** EDIFACT error kinds, syntax versions and data types. */
public final class EdifactConstants {
    private EdifactConstants() {
    }

    public enum ErrorType {
        ELEMENT_SYNTAX, SEGMENT_SYNTAX, GROUP_SYNTAX, TRANSACTION_SYNTAX, INTERCHANGE_NOTE, ERROR_NOT_SUPPORTED
    }

    public enum ErrorLevel {
        ROOT_LEVEL, INTERCHANGE_LEVEL, GROUP_LEVEL, MESSAGE_LEVEL, ERROR_NOT_SUPPORTED
    }

    /** Syntax version, as in UNB 0002 ("1" to "4"). */
    public enum SyntaxVersion {
        VERSION1, VERSION2, VERSION3, VERSION4
    }

    /**
     * Format for an EDIFACT representation: a and an are text, n a number with an explicit decimal mark and only a
     * minus sign, zero filled to the minimum length.
     */
    public static TypeFormat buildType(String code, int minLength, int maxLength) {
        switch (code.toLowerCase()) {
            case "a":
            case "an":
                return new GeneralStringFormat(code, minLength, maxLength, FillMode.LEFT);
            case "n":
                return new ExplicitDecimalFormat(code, minLength, maxLength, NumberSign.NEGATIVE_ONLY, true,
                    FillMode.ZEROES, false, false, false, false);
            default:
                throw new IllegalArgumentException("Unknown EDIFACT type code " + code);
        }
    }
}

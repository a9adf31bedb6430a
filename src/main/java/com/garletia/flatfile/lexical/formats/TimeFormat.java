/*
 * Converts time-of-day tokens to a count of milliseconds and back, on top of StringFormatBase,
 * which checks the length bounds. With FillMode.NONE, short written values are reported rather
 * than padded. Text that is not a valid time is reported and handed back as the String.
 */
package com.garletia.flatfile.lexical.formats;

import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition;
import com.garletia.flatfile.lexical.LexerBase;
import com.garletia.flatfile.lexical.LexicalException;
import com.garletia.flatfile.lexical.TypeFormatConstants.FillMode;
import com.garletia.flatfile.lexical.TypeFormatConstants.GenericType;
import com.garletia.flatfile.lexical.WriterBase;

/**
 * Times as HHMM[SS[d[d[d]]]] (decimal fractions of a second), read as an Integer of milliseconds in the day.
 * Written with seconds and fraction only as far as the value or the minimum length needs them.
 */
public class TimeFormat extends StringFormatBase {

    public TimeFormat(String code, int minLength, int maxLength) {
        super(code, minLength, maxLength, FillMode.NONE);
    }

    public GenericType genericType() {
        return GenericType.TIME;
    }

    public Object parseToken(LexerBase lexer) throws LexicalException {
        String text = lexer.token();
        int length = text.length();
        // The lengths accepted are 4, 6, 7, 8 and 9. Length 5 would split the seconds.
        if (length >= 4 && length != 5 && length <= 9 && text.chars().allMatch(Character::isDigit)) {
            int hour = Integer.parseInt(text.substring(0, 2));
            int minute = Integer.parseInt(text.substring(2, 4));
            int second = length >= 6 ? Integer.parseInt(text.substring(4, 6)) : 0;
            // The fraction is padded to three digits, so "1230451" gives 100 ms and "12304512"
            // gives 120 ms.
            int millis = length > 6 ? Integer.parseInt((text.substring(6) + "00").substring(0, 3)) : 0;
            if (hour < 24 && minute < 60 && second < 60)
                return ((hour * 60 + minute) * 60 + second) * 1000 + millis;
        }
        lexer.error(this, ErrorCondition.INVALID_VALUE, "invalid time '" + text + "' for " + code);
        return text;
    }

    public String buildToken(Object value, WriterBase writer) throws LexicalException {
        if (!(value instanceof Number)) {
            wrongType(value, writer);
            return String.valueOf(value);
        }
        int millis = ((Number) value).intValue();
        int seconds = millis / 1000;
        // Hours are not reduced modulo 24, so 90000000 ms gives "2500".
        String text = String.format("%02d%02d", seconds / 3600, seconds / 60 % 60);
        // Seconds are added only if the maximum allows them and either the minimum needs them or
        // the value has seconds or milliseconds. With bounds 4 to 6, 45000000 gives "1230" and
        // 45015000 gives "123015".
        if (maxLength >= 6 && (minLength >= 6 || millis % 60000 != 0)) {
            text += String.format("%02d", seconds % 60);
            if (maxLength > 6 && (minLength > 6 || millis % 1000 != 0)) {
                // The fraction is cut to the digits that fit, not rounded.
                String fraction = String.format("%03d", millis % 1000).substring(0, Math.min(3, maxLength - 6));
                int keep = Math.max(1, minLength - 6);
                while (fraction.length() > keep && fraction.endsWith("0")) fraction = fraction.substring(0, fraction.length() - 1);
                text += fraction;
            }
        }
        return text;
    }
}

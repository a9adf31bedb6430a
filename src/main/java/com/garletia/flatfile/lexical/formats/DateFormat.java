/*
 * Converts date tokens to Calendar values and back, on top of StringFormatBase, which checks the
 * length and strips fill before calling parseToken, and cuts or pads the text that buildToken
 * returns. Parsing accepts only six or eight digits that form a real date; any other text is
 * reported and handed back unchanged as a String. Writing accepts a Calendar or a Date and reports
 * any other value.
 */
package com.garletia.flatfile.lexical.formats;

import com.garletia.flatfile.lexical.ErrorHandler.ErrorCondition;
import com.garletia.flatfile.lexical.LexerBase;
import com.garletia.flatfile.lexical.LexicalException;
import com.garletia.flatfile.lexical.TypeFormatConstants.FillMode;
import com.garletia.flatfile.lexical.TypeFormatConstants.GenericType;
import com.garletia.flatfile.lexical.WriterBase;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dates as YYMMDD or CCYYMMDD, read as a Calendar. A two-digit year below 50 is taken as 20YY, else 19YY. Written
 * with eight digits unless the format allows no more than seven.
 */
public class DateFormat extends StringFormatBase {

    public DateFormat(String code, int minLength, int maxLength) {
        // With FillMode.NONE no fill is stripped when read, and a value shorter than minLength is
        // reported, not padded, when written.
        super(code, minLength, maxLength, FillMode.NONE);
    }

    public GenericType genericType() {
        return GenericType.DATE;
    }

    public Object parseToken(LexerBase lexer) throws LexicalException {
        String text = lexer.token();
        if ((text.length() == 6 || text.length() == 8) && text.chars().allMatch(Character::isDigit)) {
            int value = Integer.parseInt(text);
            int year = value / 10000;
            if (text.length() == 6) year += year < 50 ? 2000 : 1900;
            // Calendar months count from zero, hence the minus one on the middle two digits.
            GregorianCalendar cal = new GregorianCalendar(year, value / 100 % 100 - 1, value % 100);
            // Being non-lenient makes getTimeInMillis throw for a day or month out of range (month
            // 13, day 31 in a 30-day month) instead of rolling it over.
            cal.setLenient(false);
            try {
                cal.getTimeInMillis();
                return cal;
            } catch (IllegalArgumentException e) {
                // reported below
            }
        }
        lexer.error(this, ErrorCondition.INVALID_VALUE, "invalid date '" + text + "' for " + code);
        return text;
    }

    public String buildToken(Object value, WriterBase writer) throws LexicalException {
        Calendar cal;
        if (value instanceof Calendar) cal = (Calendar) value;
        else if (value instanceof Date) {
            // A Date is read through a default-zone calendar, so its fields follow the JVM's time
            // zone.
            cal = new GregorianCalendar();
            cal.setTime((Date) value);
        } else {
            wrongType(value, writer);
            return String.valueOf(value);
        }
        int number = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
        // The number is year times 10000 plus month times 100 plus day, so taking it modulo
        // 1000000 keeps only the last two year digits for a six-digit token.
        return maxLength < 8 ? String.format("%06d", number % 1000000) : String.format("%08d", number);
    }
}

package com.garletia.flatfile.lexical.formats.utils;

import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAccessor;

/** Checks date and time text against java.time patterns. */
public final class DateParser {
    private DateParser() {
    }

    /** Parse text by the pattern, strictly (no February 30th); throws DateTimeParseException if it does not fit. */
    public static TemporalAccessor resolveDateTime(String text, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT).parse(text);
    }
}

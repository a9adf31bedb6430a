/*
 * Writes the X12 interchange envelope around delimited output. init emits the ISA header:
 * fixed-order fields from the props map, with defaults for most, a date and time that default to
 * now, the repetition separator or 'U' depending on version, and the component separator as the
 * final field. It also resets groupCount. term emits the IEA trailer with groupCount and the same
 * ISA13 control number. init must therefore run before term, and both must get the same ISA13.
 */
package com.garletia.flatfile.lexical.x12;

import com.garletia.flatfile.lexical.DelimiterWriter;
import com.garletia.flatfile.lexical.WriteException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class X12Writer extends DelimiterWriter
{
    public X12Writer(
        final OutputStream os,
        final Charset encoding,
        final char datasep,
        final char subsep,
        final int repsep,
        final char segterm,
        final String segsep,
        final int subst,
        X12Constants.CharacterRestriction chset)
    {
        super(os, encoding, datasep, subsep, -1, repsep, segterm, segsep, -1, -1, subst, '.', chset.flags());
    }


    /**
     * No escaping is done for X12 output: every call fails with a WriteException naming the
     * character.
     */
    protected String convertEscape(char ch) throws WriteException
    {
        throw new WriteException("unsupported character in data " + ch);
    }


    /**
     * ISA13 is required and is written by both init and term, so the header and trailer carry the
     * same control number.
     */
    private void writeInterchangeControlNumber(Map<String,Object> props) throws IOException
    {
        X12Constants.VALN9.write(getRequired("ISA13", props), this);
    }


    public void init(Map<String,Object> props) throws IOException
    {
        writer.write("ISA");
        writeDataSeparator();

        writeProperty("ISA01", props, "00", X12Constants.VALID2);
        writeProperty("ISA02", props, "", X12Constants.VALAN10);
        writeProperty("ISA03", props, "00", X12Constants.VALID2);
        writeProperty("ISA04", props, "", X12Constants.VALAN10);
        writeProperty("ISA05", props, "00", X12Constants.VALID2);
        // ISA06 and ISA08 get a null default, unlike the other optional ISA fields, which have
        // literal fallbacks.
        writeProperty("ISA06", props, null, X12Constants.VALAN15);
        writeProperty("ISA07", props, "00", X12Constants.VALID2);
        writeProperty("ISA08", props, null, X12Constants.VALAN15);

        // Absent ISA09 means the current local date and time are used for both date and, below,
        // time.
        Calendar datetime = (Calendar) props.get("ISA09");
        if (datetime == null)
            datetime = new GregorianCalendar();
        X12Constants.VALDT6.write(datetime, this);
        writeDataSeparator();
        Integer tm = (Integer) props.get("ISA10");
        int tmval;
        // The time is expressed as milliseconds since midnight. For example, 14:35 gives
        // (14*60+35)*60*1000 = 52,500,000.
        if (tm == null)
            tmval = (datetime.get(Calendar.HOUR_OF_DAY)*60 + datetime.get(Calendar.MINUTE))*60*1000;
        else
            tmval = (int) tm;
        X12Constants.VALTM4.write(tmval, this);
        writeDataSeparator();

        Object version = getRequired("ISA12", props);
        if (!(version instanceof String))
            throw new WriteException("expected String value for property 'ISA12'");
        // Lexical string comparison: version "00401" gives a positive result and writes 'U'.
        // "00402" or "00501" use the repetition separator, but only when it is positive; otherwise
        // 'U' is written.
        if ("00402".compareTo(version.toString()) <= 0) {
            writer.write((repetitionSeparator > 0) ? repetitionSeparator : 'U');
        } else {
            writer.write('U');
        }
        writeDataSeparator();

        X12Constants.VALID5.write(version.toString(), this);
        writeDataSeparator();

        writeInterchangeControlNumber(props);
        writeDataSeparator();
        writeProperty("ISA14", props, "1", X12Constants.VALID1);
        writeProperty("ISA15", props, "P", X12Constants.VALID1);
        // The component separator character itself fills the last ISA position, directly before
        // the segment terminator.
        writeComponentSeparator();
        writeSegmentTerminator();
        // Group counting restarts for each interchange; term writes whatever count has accumulated
        // since.
        groupCount = 0;
    }


    public void term(Map<String,Object> props) throws IOException
    {
        writeToken("IEA");
        writeDataSeparator();
        // The group count is written with the numeric 1–5 digit format.
        X12Constants.VALN1_5.write(groupCount, this);
        writeDataSeparator();
        writeInterchangeControlNumber(props);
        writeSegmentTerminator();
    }
}

/*
 * Turns an HL7 data type code and its length bounds into a TypeFormat that parses and formats that
 * type, and builds the display name used for such a type. The methods are static and share no
 * state, so they can be called in any order.
 */
package com.garletia.flatfile.lexical;

import com.garletia.flatfile.lexical.TypeFormatConstants.FillMode;
import com.garletia.flatfile.lexical.TypeFormatConstants.NumberSign;
import com.garletia.flatfile.lexical.formats.ExplicitDecimalFormat;
import com.garletia.flatfile.lexical.formats.GeneralStringFormat;
import com.garletia.flatfile.lexical.formats.IntegerFormat;
import com.garletia.flatfile.lexical.formats.XmlDateFormat;

/** Methods for building types for HL7.   This class does not depend on the HL7 distribution being installed. */
public final class HL7Support {
	private HL7Support() {
		// static methods only
	}

	/** Return the standardized name for an HL7 type. */
	public static String typeName(String type, int minLength, int maxLength) {
		// Equal bounds give a single length and unequal bounds give a range, e.g. ("ST", 5, 5)
		// yields "ST(5)" and ("NM", 1, 16) yields "NM(1-16)".
		if (minLength == maxLength)
			return (type + '(' + Integer.toString(maxLength) + ')');
		else
			return (type + '(' + Integer.toString(minLength) + '-' + Integer.toString(maxLength) + ')');
	}
	
	/** Build a type format object given the HL7 type data. */
	public static TypeFormat buildType(String type, int minLength, int maxLength) {
		// Upper-casing makes code matching case-insensitive, while the caller's own spelling in
		// type is still what each format receives.
		String norm = type.toUpperCase();
		// The first matching branch wins; codes not listed in any branch fall through to an
		// IllegalArgumentException naming the code as given.
		if ("ST".equals(norm) || "VARIES".equals(norm) || "VAR".equals(norm)) 
			return new GeneralStringFormat(type, minLength, maxLength, FillMode.LEFT);
		else if ("NM".equals(norm))
			return new ExplicitDecimalFormat(type, minLength, maxLength, NumberSign.OPTIONAL, true, FillMode.ZEROES, true, false, false, false);
		else if ("SI".equals(norm))
			return new IntegerFormat(type, minLength, maxLength, NumberSign.UNSIGNED, false, FillMode.ZEROES);
		else if ("DT".equals(norm))
			return new XmlDateFormat(type, minLength, maxLength, XmlDateFormat.Variation.DATE);
		else if ("DTM".equals(norm))
			return new XmlDateFormat(type, minLength, maxLength, XmlDateFormat.Variation.DATETIME);
		else if ("TM".equals(norm))
			return new XmlDateFormat(type, minLength, maxLength, XmlDateFormat.Variation.TIME);
		else if ("FT".equals(norm) || "GTS".equals(norm) || "ID".equals(norm) || "IS".equals(norm) || "SNM".equals(norm) || "TN".equals(norm) || "TX".equals(norm))
			return new GeneralStringFormat(type, minLength, maxLength, FillMode.LEFT);
		else
			throw new IllegalArgumentException("Unknown HL7 type code " + type);
	}
}

package org.mule.modules.edi.x12;

/** Conversions of configuration text to property values. */
public class ParserUtils {

	/** The one character of a property's text; null stays null (not configured). */
	public static Character convertToProperty(String label, String value) {
		if (value == null) {
			return null;
		}
		if (value.length() == 1) {
			return value.charAt(0);
		}
		throw new IllegalArgumentException("Value '" + value + "' of " + label + " is not a single character");
	}
}

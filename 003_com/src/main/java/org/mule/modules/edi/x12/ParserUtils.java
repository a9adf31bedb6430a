package org.mule.modules.edi.x12;

/** Conversions of configuration text to property values. */
public class ParserUtils {

	/**
	 * The character a property's text stands for: a single character, or one written as the escape
	 * \n, \r, \t or \\uXXXX. Null stays null (not configured).
	 */
	public static Character convertToProperty(String label, String value) {
		if (value == null) {
			return null;
		}
		if (value.length() == 1) {
			return value.charAt(0);
		}
		if (value.equals("\\n")) {
			return '\n';
		}
		if (value.equals("\\r")) {
			return '\r';
		}
		if (value.equals("\\t")) {
			return '\t';
		}
		if (value.matches("\\\\u[0-9a-fA-F]{4}")) {
			return (char) Integer.parseInt(value.substring(2), 16);
		}
		throw new IllegalArgumentException("Value '" + value + "' of " + label + " is not a single character");
	}
}

package _org.mule.modules.edi.base._1._3._1.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseEnvelopeHandler {
	
	/** Fetch a required string value from a map */
	public static String requiredString(Object key, java.util.Map<String, Object> map) {
		Object val = map.get(key);
		
		// A missing key, a null value and a non-string value all throw.
		if (val instanceof String) {
			return val.toString();
		}

		throw new IllegalArgumentException("Key " + key + 
			" not present in map or value is not a string");			
	}

	/** Fetch an optional string value from a map */
	public static String optionalString(Object key, java.util.Map<String, Object> map) {
		Object val = map.get(key);
		
		if (val instanceof String) {
			return val.toString();
		}

		// A missing key and a non-string value both give "", so callers cannot tell them apart.
		return "";
	}
	
	/** Fetch a required integer value from a map */
	public static int requiredInt(Object key, java.util.Map<String, Object> map) {
		Object val = map.get(key);
		
		// Only Integer is accepted; a Long or a numeric string throws.
		if (val instanceof Integer) {
			return ((Integer) val).intValue();
		}

		throw new IllegalArgumentException("Key " + key + 
			" not present in map or value is not an integer");			
	}
	
	/** Verify setting */
	public static boolean verifySetting(String expected, Object key, java.util.Map<String, Object> map) {
		if (expected != null) {
			// Verify setting if expected is set
			Object val = map.get(key);
			// With a non-null expected value, a missing key fails.
			return expected.equals(val);
		}
		
		// Success if no expected value
		return true;		
	}
	
	/** Create identifier according to basic rules */
	protected String createIdentifier(String contextToken, String sndId, String rcvId, 
			                          Object controlNum, String separator) {
		// Plain concatenation: ("A", "S", "R", 7, ":") gives "ASR:7". A null part appears as
		// "null".
		return contextToken + sndId + rcvId + separator + controlNum;
	}

	/** Add error to errors field */
	protected java.util.Map putError(java.util.Map map, String error) {
		// The map and the error list are copied, so the caller's objects are never modified.
		java.util.Map mapCpy = new java.util.HashMap(map);
		List<Object> errors = (List<Object>) mapCpy.get("Errors");
		
		if (errors == null) {
			// The first error is stored as a fixed-size list; the next call copies it into an
			// ArrayList before adding.
			mapCpy.put("Errors", Arrays.asList(error));
		} else {
			ArrayList<Object> errorsCpy = new ArrayList<Object>(errors);
			errorsCpy.add(error);
			mapCpy.put("Errors", errorsCpy);
		}
		
		return mapCpy;
	}
}

package org.mule.modules.edi.hl7;

/**
 * Processing id values; each constant carries its one-letter code in idValue.
 */
public enum HL7ProcessingId {
	DEBUGGING("D"),
	PRODUCTION("P"),
	TRAINING("T");
	
	/**
	 * Code value of this processing id
	 */
	public final String idValue; 
	
	private HL7ProcessingId(String code) {
		this.idValue = code;
	}
}

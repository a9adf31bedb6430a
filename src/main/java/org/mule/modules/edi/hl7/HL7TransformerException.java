/*
 * Checked exception for HL7 transformation failures; its four constructors pass a message, a
 * cause, both or neither straight to Exception.
 */
package org.mule.modules.edi.hl7;

public class HL7TransformerException extends Exception {

	public HL7TransformerException() {
		super();
	}

	public HL7TransformerException(String message, Throwable cause) {
		super(message, cause);
	}

	public HL7TransformerException(String message) {
		super(message);
	}

	public HL7TransformerException(Throwable cause) {
		super(cause);
	}
	
	
}

/*
 * Holds X12 settings as a plain mutable bean: each private field has one getter and one setter
 * that read or overwrite it directly, with no validation, defaults or derived values. Nothing here
 * ties fields together, so any consistency between them, such as separators being different
 * characters, has to be kept by whoever fills the object.
 */
package org.mule.modules.edi.x12;

/**
 * POJO used to stored all the X12 configuration elements used in each config element.
 */
public class X12Config
{
	/**
	 * Typed by nested enums of X12EdiModule, so only those constants or null can be stored; null
	 * stays until a setter is called.
	 */
	private X12EdiModule.X12CharacterEncoding characterEncoding;
	private X12EdiModule.X12CharacterRestriction stringCharacterSet;
	/**
	 * A Character wrapper rather than char, so null can mean unset, which no char value could
	 * express.
	 */
	private Character stringSubstitutionChar;
	/**
	 * Plain String with no format check; null until set.
	 */
	private String versionIdentifierSuffix;
	/**
	 * Uses the same SnipType enum that handleIsa tests for null and for TYPE2_HIPAA; nothing here
	 * replaces a null with a default.
	 */
	private X12EdiModule.SnipType snipValidationLevel;
	/**
	 * This flag and the six below it match module getters that handleIsa passes, in the same
	 * order, to X12ParserConfig; as primitives they start false.
	 */
	private boolean valueLengthErrorFail;
	private boolean invalidCharacterInValueFail;
	private boolean wrongValuesRepeatsFail;
	private boolean unknownsSegmentFail;
	private boolean segmentOutOfOrderFail;
	private boolean unusedSegmentPresentFail;
	private boolean wrongSegmentsRepeatsFail;
	/**
	 * Primitive boolean, so an object that was never configured reports false rather than unset.
	 */
	private boolean reportSegmentErrors;
	/**
	 * Uniqueness flags, all false by default; matching module getters choose between the module's
	 * global cache and per-interchange or per-group sets in DirectEnvelopeHandler.
	 */
	private boolean requireUniqueInterchangeNumbers;
	/**
	 * The accessors repeat this spelling, and bean property binding derives names from accessors,
	 * so renaming the field alone does not change the property name.
	 */
	private boolean requireUniqueGrouplNumbers;
	private boolean requireUniqueTransactionNumbers;
	/**
	 * Acknowledgment flags; matching module values are passed to X12ParserConfig.
	 */
	private boolean ackAllSets;
	private boolean generate999Acks;
	/**
	 * Primitive, so false whenever it was never set.
	 */
	private boolean includeFASchema;
	/**
	 * The four separators are Character wrappers, so each may be null when not configured and a
	 * reader must handle that.
	 */
	private Character dataSeparator;
	private Character componentSeparator;
	private Character repetitionSeparator;
	private Character segmentTerminator;
	/**
	 * Typed by the module's SegmentWhitespace enum; null until set.
	 */
	private X12EdiModule.SegmentWhitespace lineEnding;
	/**
	 * Outbound flags, all false by default.
	 */
	private boolean validateBeforeWrite;
	private boolean sendUniqueGroupNumbers;
	private boolean sendUniqueTransactionNumbers;
	/**
	 * Stored as given, including null or empty.
	 */
	private String implementationConventionReference;
	/**
	 * The three starting numbers are primitive ints, so an unset one reads as 0; no range is
	 * enforced.
	 */
	private int initialInterchangeNumber;
	private int initialGroupNumber;
	private int initialSetNumber;
	/**
	 * Primitive boolean, false by default.
	 */
	private boolean ackRequested;
	/**
	 * Wrapper type, so null when unset.
	 */
	private Character defaultUsageIndicator;
	
	public X12EdiModule.X12CharacterEncoding getCharacterEncoding()
	{
		return characterEncoding;
	}
	public void setCharacterEncoding( X12EdiModule.X12CharacterEncoding characterEncoding )
	{
		this.characterEncoding = characterEncoding;
	}
	/**
	 * Returns the stored enum reference itself, so callers see later setter changes only through a
	 * new call.
	 */
	public X12EdiModule.X12CharacterRestriction getStringCharacterSet()
	{
		return stringCharacterSet;
	}
	public void setStringCharacterSet( X12EdiModule.X12CharacterRestriction stringCharacterSet )
	{
		this.stringCharacterSet = stringCharacterSet;
	}
	public Character getStringSubstitutionChar()
	{
		return stringSubstitutionChar;
	}
	public void setStringSubstitutionChar( Character stringSubstitutionChar )
	{
		this.stringSubstitutionChar = stringSubstitutionChar;
	}
	public String getVersionIdentifierSuffix()
	{
		return versionIdentifierSuffix;
	}
	public void setVersionIdentifierSuffix( String versionIdentifierSuffix )
	{
		this.versionIdentifierSuffix = versionIdentifierSuffix;
	}
	public boolean isValueLengthErrorFail()
	{
		return valueLengthErrorFail;
	}
	public void setValueLengthErrorFail( boolean valueLengthErrorFail )
	{
		this.valueLengthErrorFail = valueLengthErrorFail;
	}
	public boolean isInvalidCharacterInValueFail()
	{
		return invalidCharacterInValueFail;
	}
	public void setInvalidCharacterInValueFail( boolean invalidCharacterInValueFail )
	{
		this.invalidCharacterInValueFail = invalidCharacterInValueFail;
	}
	public boolean isWrongValuesRepeatsFail()
	{
		return wrongValuesRepeatsFail;
	}
	public void setWrongValuesRepeatsFail( boolean wrongValuesRepeatsFail )
	{
		this.wrongValuesRepeatsFail = wrongValuesRepeatsFail;
	}
	public boolean isUnknownsSegmentFail()
	{
		return unknownsSegmentFail;
	}
	public void setUnknownsSegmentFail( boolean unknownsSegmentFail )
	{
		this.unknownsSegmentFail = unknownsSegmentFail;
	}
	public boolean isSegmentOutOfOrderFail()
	{
		return segmentOutOfOrderFail;
	}
	public void setSegmentOutOfOrderFail( boolean segmentOutOfOrderFail )
	{
		this.segmentOutOfOrderFail = segmentOutOfOrderFail;
	}
	public boolean isUnusedSegmentPresentFail()
	{
		return unusedSegmentPresentFail;
	}
	public void setUnusedSegmentPresentFail( boolean unusedSegmentPresentFail )
	{
		this.unusedSegmentPresentFail = unusedSegmentPresentFail;
	}
	public boolean isWrongSegmentsRepeatsFail()
	{
		return wrongSegmentsRepeatsFail;
	}
	public void setWrongSegmentsRepeatsFail( boolean wrongSegmentsRepeatsFail )
	{
		this.wrongSegmentsRepeatsFail = wrongSegmentsRepeatsFail;
	}
	public boolean isReportSegmentErrors()
	{
		return reportSegmentErrors;
	}
	public void setReportSegmentErrors( boolean reportSegmentErrors )
	{
		this.reportSegmentErrors = reportSegmentErrors;
	}
	public boolean isRequireUniqueInterchangeNumbers()
	{
		return requireUniqueInterchangeNumbers;
	}
	public void setRequireUniqueInterchangeNumbers( boolean requireUniqueInterchangeNumbers )
	{
		this.requireUniqueInterchangeNumbers = requireUniqueInterchangeNumbers;
	}
	/**
	 * Property name follows the field's spelling, requireUniqueGrouplNumbers.
	 */
	public boolean isRequireUniqueGrouplNumbers()
	{
		return requireUniqueGrouplNumbers;
	}
	/**
	 * Stores any boolean with no side effects; other uniqueness settings are untouched.
	 */
	public void setRequireUniqueGrouplNumbers( boolean requireUniqueGrouplNumbers )
	{
		this.requireUniqueGrouplNumbers = requireUniqueGrouplNumbers;
	}
	public boolean isRequireUniqueTransactionNumbers()
	{
		return requireUniqueTransactionNumbers;
	}
	public void setRequireUniqueTransactionNumbers( boolean requireUniqueTransactionNumbers )
	{
		this.requireUniqueTransactionNumbers = requireUniqueTransactionNumbers;
	}
	public boolean isAckAllSets()
	{
		return ackAllSets;
	}
	public void setAckAllSets( boolean ackAllSets )
	{
		this.ackAllSets = ackAllSets;
	}
	public boolean isGenerate999Acks()
	{
		return generate999Acks;
	}
	public void setGenerate999Acks( boolean generate999Acks )
	{
		this.generate999Acks = generate999Acks;
	}
	public boolean isIncludeFASchema()
	{
		return includeFASchema;
	}
	public void setIncludeFASchema( boolean includeFASchema )
	{
		this.includeFASchema = includeFASchema;
	}
	public Character getDataSeparator()
	{
		return dataSeparator;
	}
	public void setDataSeparator( Character dataSeparator )
	{
		this.dataSeparator = dataSeparator;
	}
	public Character getComponentSeparator()
	{
		return componentSeparator;
	}
	public void setComponentSeparator( Character componentSeparator )
	{
		this.componentSeparator = componentSeparator;
	}
	public Character getRepetitionSeparator()
	{
		return repetitionSeparator;
	}
	public void setRepetitionSeparator( Character repetitionSeparator )
	{
		this.repetitionSeparator = repetitionSeparator;
	}
	public Character getSegmentTerminator()
	{
		return segmentTerminator;
	}
	public void setSegmentTerminator( Character segmentTerminator )
	{
		this.segmentTerminator = segmentTerminator;
	}
	public X12EdiModule.SegmentWhitespace getLineEnding()
	{
		return lineEnding;
	}
	public void setLineEnding( X12EdiModule.SegmentWhitespace lineEnding )
	{
		this.lineEnding = lineEnding;
	}
	public boolean isValidateBeforeWrite()
	{
		return validateBeforeWrite;
	}
	public void setValidateBeforeWrite( boolean validateBeforeWrite )
	{
		this.validateBeforeWrite = validateBeforeWrite;
	}
	public boolean isSendUniqueGroupNumbers()
	{
		return sendUniqueGroupNumbers;
	}
	public void setSendUniqueGroupNumbers( boolean sendUniqueGroupNumbers )
	{
		this.sendUniqueGroupNumbers = sendUniqueGroupNumbers;
	}
	public boolean isSendUniqueTransactionNumbers()
	{
		return sendUniqueTransactionNumbers;
	}
	public void setSendUniqueTransactionNumbers( boolean sendUniqueTransactionNumbers )
	{
		this.sendUniqueTransactionNumbers = sendUniqueTransactionNumbers;
	}
	public String getImplementationConventionReference()
	{
		return implementationConventionReference;
	}
	public void setImplementationConventionReference( String implementationConventionReference )
	{
		this.implementationConventionReference = implementationConventionReference;
	}
	/**
	 * No range check, so negative starting numbers are accepted.
	 */
	public int getInitialInterchangeNumber()
	{
		return initialInterchangeNumber;
	}
	public void setInitialInterchangeNumber( int initialInterchangeNumber )
	{
		this.initialInterchangeNumber = initialInterchangeNumber;
	}
	public int getInitialGroupNumber()
	{
		return initialGroupNumber;
	}
	public void setInitialGroupNumber( int initialGroupNumber )
	{
		this.initialGroupNumber = initialGroupNumber;
	}
	public int getInitialSetNumber()
	{
		return initialSetNumber;
	}
	public void setInitialSetNumber( int initialSetNumber )
	{
		this.initialSetNumber = initialSetNumber;
	}
	public boolean isAckRequested()
	{
		return ackRequested;
	}
	public void setAckRequested( boolean ackRequested )
	{
		this.ackRequested = ackRequested;
	}
	public Character getDefaultUsageIndicator()
	{
		return defaultUsageIndicator;
	}
	public void setDefaultUsageIndicator( Character defaultUsageIndicator )
	{
		this.defaultUsageIndicator = defaultUsageIndicator;
	}
	/**
	 * Returns null when no SNIP level was set.
	 */
	public X12EdiModule.SnipType getSnipValidationLevel()
	{
		return snipValidationLevel;
	}
	/**
	 * Accepts null, which clears the level.
	 */
	public void setSnipValidationLevel( X12EdiModule.SnipType snipValidationLevel )
	{
		this.snipValidationLevel = snipValidationLevel;
	}	
}

package org.mule.modules.edi.hl7;

import java.util.List;

/**
 * Mule module configuration for the HL7 parser.
 */
public class Config {
    /**
     * Namespace ID for the sending appication, MSH-03 component 1.
     */
    private String appNamespaceIdSelf;
    /**
     * Universal ID for sending application, MSH-03 component 2.
     */
    private String appUniversalIdSelf;
    /**
     * Universal ID type for sending application, MSH-03 component 3.
     */
    private String appUniversalIdTypeSelf;

    /**
     * Namespace ID for receiving application, MSH-05 component 1.
     */
    private String appNamespaceIdPartner;
    /**
     * Universal ID for receiving application, MSH-05 component 2.
     */
    private String appUniversalIdPartner;
    /**
     * Universal ID type for receiving application, MSH-05 component 3.
     */
    private String appUniversalIdTypePartner;

    /**
     * If true, the version in MSH-12 is compared with the version of the configured schema.
     * If they differ an HL7 message transformation error will occur.
     */
    private boolean validateHL7Version;

    /**
     * Classpath location of YAML file defining event to message structure identifier mapping.
     */
    private String eventMessageMap;

    /**
     * If set, inbound messages must carry a matching processing identifier.
     */
    private HL7ProcessingId processingId;

    /**
     * Any segment or field identifier matching this regular expression will be assumed to be
     * a custom or extension elemement and not cause a message parsing error.
     */
    private String genericExtensionPattern;
    /**
     * Fail message parsing for missing mandatory elements which have been marked as 'required'.
     */
    private boolean missingRequiredValueFail;
    /**
     * Fail message parsing when the value actual value length is greater than the maximum
     * value length specified in the HL7 message template.
     */
    private boolean valueLengthErrorFail;
    /**
     * Fail message parsing when values are specified which contain control charcters or other
     * invalid characters.
     */
    private boolean invalidCharacterInValueFail;
    /**
     * Fail message parsing if more values are provided in a data element than are permitted by
     * the HL7 message template.
     */
    private boolean wrongValuesRepeatsFail;
    /**
     * Fail message parsing if segments are present which are not specified in the schema and do
     * match the generic extension pattern.
     */
    private boolean unknownSegmentFail;
    /**
     * Fail message parsing if segments are specified out of their documented order.
     */
    private boolean segmentOutOfOrderFail;
    /**
     * Fail message parsing if an unused segment is present in the message.
     */
    private boolean unusedSegmentPresentFail;
    /**
     * Fail message parsing if a repeated segments more times than is specified in the schema.
     */
    private boolean wrongSegmentsRepeatsFail;
    /**
     * Field separator character.
     */
    private Character fieldSeparator;
    /**
     * Component separator character.
     */
    private Character componentSeparator;
    /**
     * Subcomponent separator character.
     */
    private Character subcompSeparator;
    /**
     * Repetion separator character.
     */
    private Character repetitionSeparator;
    /**
     * Escape character.
     */
    private Character escapeCharacter;
    /**
     * Indicates the character set to use when decoding HL7 messages.
     */
    private HL7CharacterEncoding characterEncoding;
    /**
     * Paths to HL7 message templates.
     */
    private List<String> schemas;

    /**
     * The three Self components form the sending application designator used as this side's
     * identity when reading. The facility designator is always all null.
     */
    public String getAppNamespaceIdSelf() {
        return appNamespaceIdSelf;
    }

    public void setAppNamespaceIdSelf(String appNamespaceIdSelf) {
        this.appNamespaceIdSelf = appNamespaceIdSelf;
    }

    public String getAppUniversalIdSelf() {
        return appUniversalIdSelf;
    }

    public void setAppUniversalIdSelf(String appUniversalIdSelf) {
        this.appUniversalIdSelf = appUniversalIdSelf;
    }

    public String getAppUniversalIdTypeSelf() {
        return appUniversalIdTypeSelf;
    }

    public void setAppUniversalIdTypeSelf(String appUniversalIdTypeSelf) {
        this.appUniversalIdTypeSelf = appUniversalIdTypeSelf;
    }

    /**
     * The three Partner components form the receiving application designator in the same way. Each
     * may be null and is passed on unchanged.
     */
    public String getAppNamespaceIdPartner() {
        return appNamespaceIdPartner;
    }

    public void setAppNamespaceIdPartner(String appNamespaceIdPartner) {
        this.appNamespaceIdPartner = appNamespaceIdPartner;
    }

    public String getAppUniversalIdPartner() {
        return appUniversalIdPartner;
    }

    public void setAppUniversalIdPartner(String appUniversalIdPartner) {
        this.appUniversalIdPartner = appUniversalIdPartner;
    }

    public String getAppUniversalIdTypePartner() {
        return appUniversalIdTypePartner;
    }

    public void setAppUniversalIdTypePartner(String appUniversalIdTypePartner) {
        this.appUniversalIdTypePartner = appUniversalIdTypePartner;
    }

    /**
     * The failure flags are passed to HL7ParserConfig by position in HL7EdiModule.read, so their
     * order there must match that constructor's parameters.
     */
    public boolean isValueLengthErrorFail() {
        return valueLengthErrorFail;
    }

    public void setValueLengthErrorFail(boolean valueLengthErrorFail) {
        this.valueLengthErrorFail = valueLengthErrorFail;
    }

    public boolean isInvalidCharacterInValueFail() {
        return invalidCharacterInValueFail;
    }

    public void setInvalidCharacterInValueFail(boolean invalidCharacterInValueFail) {
        this.invalidCharacterInValueFail = invalidCharacterInValueFail;
    }

    public boolean isWrongValuesRepeatsFail() {
        return wrongValuesRepeatsFail;
    }

    public void setWrongValuesRepeatsFail(boolean wrongValuesRepeatsFail) {
        this.wrongValuesRepeatsFail = wrongValuesRepeatsFail;
    }

    public boolean isUnknownSegmentFail() {
        return unknownSegmentFail;
    }

    public void setUnknownSegmentFail(boolean unknownSegmentFail) {
        this.unknownSegmentFail = unknownSegmentFail;
    }

    public boolean isSegmentOutOfOrderFail() {
        return segmentOutOfOrderFail;
    }

    public void setSegmentOutOfOrderFail(boolean segmentOutOfOrderFail) {
        this.segmentOutOfOrderFail = segmentOutOfOrderFail;
    }

    public boolean isUnusedSegmentPresentFail() {
        return unusedSegmentPresentFail;
    }

    public void setUnusedSegmentPresentFail(boolean unusedSegmentPresentFail) {
        this.unusedSegmentPresentFail = unusedSegmentPresentFail;
    }

    public boolean isWrongSegmentsRepeatsFail() {
        return wrongSegmentsRepeatsFail;
    }

    public void setWrongSegmentsRepeatsFail(boolean wrongSegmentsRepeatsFail) {
        this.wrongSegmentsRepeatsFail = wrongSegmentsRepeatsFail;
    }

    /**
     * When a message being written carries no delimiter string, all five separators are unboxed
     * into one string, so each must then be non-null.
     */
    public Character getFieldSeparator() {
        return fieldSeparator;
    }

    public void setFieldSeparator(Character fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    public Character getComponentSeparator() {
        return componentSeparator;
    }

    public void setComponentSeparator(Character componentSeparator) {
        this.componentSeparator = componentSeparator;
    }

    public Character getSubcompSeparator() {
        return subcompSeparator;
    }

    public void setSubcompSeparator(Character subcompSeparator) {
        this.subcompSeparator = subcompSeparator;
    }

    public Character getRepetitionSeparator() {
        return repetitionSeparator;
    }

    public void setRepetitionSeparator(Character repetitionSeparator) {
        this.repetitionSeparator = repetitionSeparator;
    }

    public Character getEscapeCharacter() {
        return escapeCharacter;
    }

    public void setEscapeCharacter(Character escapeCharacter) {
        this.escapeCharacter = escapeCharacter;
    }

    public boolean isMissingRequiredValueFail() {
        return missingRequiredValueFail;
    }

    public void setMissingRequiredValueFail(boolean missingRequiredValueFail) {
        this.missingRequiredValueFail = missingRequiredValueFail;
    }

    /**
     * Null turns off the inbound check. Otherwise the message's processing ID must equal idValue
     * exactly.
     */
    public HL7ProcessingId getProcessingId() {
        return processingId;
    }

    public void setProcessingId(HL7ProcessingId processingId) {
        this.processingId = processingId;
    }

    /**
     * Null is treated as an empty regular expression. An invalid expression makes every read fail
     * with PatternSyntaxException.
     */
    public String getGenericExtensionPattern() {
        return genericExtensionPattern;
    }

    public void setGenericExtensionPattern(String genericExtensionPattern) {
        this.genericExtensionPattern = genericExtensionPattern;
    }

    /**
     * Must be set before reading, because read uses its characterSet directly. Writing always
     * encodes as ASCII regardless.
     */
    public HL7CharacterEncoding getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(HL7CharacterEncoding characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    /**
     * Null or empty skips loading the map at start. A path without a leading slash resolves
     * relative to the module's package.
     */
    public String getEventMessageMap() {
        return eventMessageMap;
    }

    public void setEventMessageMap(String eventMessageMap) {
        this.eventMessageMap = eventMessageMap;
    }

    /**
     * Handed to the base module through HL7EdiModule.getSchemas.
     */
    public List<String> getSchemas() {
        return schemas;
    }

    public void setSchemas(List<String> schemas) {
        this.schemas = schemas;
    }

    /**
     * Applies to both read and write. The MSH-12 value is compared with the combined schema
     * version, ignoring case.
     */
    public boolean isValidateHL7Version() {
        return validateHL7Version;
    }

    public void setValidateHL7Version(boolean validateHL7Version) {
        this.validateHL7Version = validateHL7Version;
    }
}

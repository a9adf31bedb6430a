/*
 * Converts HL7 ER7 messages to and from nested maps, using message structures loaded at start-up.
 * onStart builds the combined schema from the configured schema paths, indexes its structures by
 * ident in messageSchemas, and can also load an event-to-structure map from YAML. read and write
 * depend on that state, so onStart must run before either of them. read builds parser settings and
 * sender and receiver identities from Config, then an envelope handler checks the MSH version and
 * processing ID and picks the structure. write checks the delimiters, structure id, data and MSH
 * in the input map, then writes it out using the MSH control ID as the message number.
 */
package org.mule.modules.edi.hl7;

import _org.mule.modules.edi.base._1._3._1.lib.BaseEdiModule;

import com.garletia.flatfile.lexical.EdiConstants;
import com.garletia.flatfile.lexical.LexicalException;
import com.garletia.flatfile.schema.model.EdiForm;
import com.garletia.flatfile.schema.model.EdiSchema;
import com.garletia.flatfile.schema.model.Segment;
import com.garletia.flatfile.schema.model.Structure;
import com.garletia.flatfile.schema.model.EdiSchemaVersion;
import com.garletia.flatfile.schema.hl7.HL7EnvelopeHandler;
import com.garletia.flatfile.schema.hl7.HL7Identity;
import com.garletia.flatfile.schema.hl7.HL7Identity.HL7IdentityInformation;
import com.garletia.flatfile.schema.hl7.HL7Identity.HierarchicDesignator;
import com.garletia.flatfile.schema.hl7.HL7NumberProvider;
import com.garletia.flatfile.schema.hl7.HL7ParserConfig;
import com.garletia.flatfile.schema.hl7.HL7SchemaDefs;
import com.garletia.flatfile.schema.hl7.HL7SchemaParser;
import com.garletia.flatfile.schema.hl7.HL7SchemaWriter;
import com.garletia.flatfile.schema.hl7.HL7WriterConfig;
import com.garletia.flatfile.schema.SchemaJavaValues;
import com.garletia.flatfile.schema.SchemaJavaValues$;
import com.garletia.flatfile.schema.hl7tools.DocumentTestHL7;
import com.garletia.flatfile.schema.tools.YamlSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.mule.api.MuleEvent;
import org.mule.api.annotations.param.MetaDataStaticKey;
import org.mule.api.registry.MuleRegistry;

import scala.Option;
import scala.collection.Seq;
import scala.collection.convert.WrapAsJava$;
import scala.util.Try;

/**
 * Edi Connector
 *
 */
public class HL7EdiModule extends BaseEdiModule {

    /**
     * Supplied through setConfig and read by every operation; it must be set before onStart, which
     * reads the event map path from it.
     */
    private Config config;

    /**
     * Injected, or set through setRegistry, and handed to the base class through getRegistry.
     */
    @Inject
    private MuleRegistry registry;

    //Constants
    final static String SCHEMA_EXT = ".esl";
    final static String HL7_PREFIX = "/hl7/";
    final static String HL7_MSG_STRUCT_FIELD = "MSH-09-03";
    /**
     * Field and component used by the version checks in both the read handler and
     * validateMessageVersion.
     */
    final static String HL7_MSG_VERSION_FIELD = "MSH-12";
    final static String HL7_MSG_VERSION_COMPONENT = "VID-01";
    final static String INVALID_DELIMITER_ERR = "Invalid delimiter character: '";
    final static String DUPLICATE_DELIMITER_ERR = "Duplicate delimiter character: '";
    /**
     * Prefixed with the map key for the delimiter string, so the error names the entry that is
     * wrong.
     */
    final static String DELIMITERS_NO_ERR = SchemaJavaValues.delimiterCharacters() + " value must be 5 characters. Found:'";
    final static String EMPTY_PAYLOAD_ERR = "Encountered Empty payload this operation requires ER7 encoded HL7 message payload.";
    final static String MSG_STRUCTURE_ERR = "Could not determine the message structure, ensure MSH-09-03 populated correctly.";
    final static String MSG_VERSION_ERR_1 = "Received HL7 message of version ";
    final static String MSG_VERSION_ERR_2 = " however the transformer is configured for version ";
    /**
     * Error texts built from the shared map keys, so each one names the key the caller left out.
     */
    final static String IDENT_NOT_SET_ERR = "Missing required '" + SchemaJavaValues$.MODULE$.structureId() + "' value in message payload.";
    final static String STRUCTURE_LOAD_ERR = "Could not load message structure ";
    final static String MSH_LOAD_ERR = "Could not retrieve the MSH segment from the payload";
    final static String DATA_NOT_SET_ERR = "Missing required '" + SchemaJavaValues$.MODULE$.dataKey() + "' value in message payload.";
    final static String STRUCTURE_DATA_MISSING_ERR = "No data found for specified structure id.";
    final static String MSG_PROCESSING_ID_ERR = "Message processing ID does not match configured value: ";

    /**
     * Loaded from the YAML event map; stays null when no map path is configured, and is passed to
     * the structure lookup even when null.
     */
    private Map<String, Object> eventStructures;
    /**
     * Structures of the combined schema keyed by ident; filled once by onStart and afterwards only
     * read by read, write, mshSegment and getMessageStructures.
     */
    private Map<String, Structure> messageSchemas = new HashMap<>();

    /**
     * Fills messageSchemas and eventStructures and only then calls doStart, so both are ready
     * before the module starts.
     */
    public void onStart() {
        final EdiForm hl7EdiForm = EdiForm.convertEdiForm("HL7");
        final EdiSchemaVersion hl7MetaVersion = new EdiSchemaVersion(hl7EdiForm, "2.5.1");
        // The combined schema gives the version the version checks compare with.
        buildCombinedSchema(null, hl7MetaVersion, false);
        final Seq<Structure> seq = getCombinedSchema().structures().values().toSeq();
        // HashMap.put replaces any earlier entry, so a repeated ident keeps only the last
        // structure.
        for (final Structure struct : WrapAsJava$.MODULE$.seqAsJavaList(seq)) {
            messageSchemas.put(struct.ident(), struct);
        }
        //Load the event map for HL7.
        String mapPath = config.getEventMessageMap();
        // A null or empty path skips loading, leaving eventStructures null.
        if (mapPath != null && !mapPath.isEmpty()) {
            // Resolved on the classpath relative to this class; try-with-resources closes the
            // stream after reading.
            try (InputStream is = getClass().getResourceAsStream(mapPath)) {
                eventStructures = YamlSupport.readMap(is, Charset.forName("UTF-8"));
            } catch (IOException e) {
                // Rethrown unchecked because onStart declares no checked exceptions.
                throw new UncheckedIOException(e);
            }
        }
        //Finish starting..
        doStart();
    }

    /**
     * Reads HL7 ER7 messages.
     *
     * @param ediContent The contents.
     * @param event      The {@link MuleEvent}.
     * @return Object in specified format with message data.
     */
    @SuppressWarnings("unchecked")
    @MetaDataStaticKey(type = "InMessage")
    public Map<String, Object> read(InputStream ediContent, MuleEvent event) throws Exception {
        // A null stream fails at once with the empty-payload error wrapped in
        // HL7TransformerException.
        if (ediContent == null) {
            throw new HL7TransformerException(new IllegalArgumentException(EMPTY_PAYLOAD_ERR));
        }
        // Only the application designators come from Config; the second designator of each
        // identity is built from three nulls.
        final HierarchicDesignator appSelf = new HierarchicDesignator(config.getAppNamespaceIdSelf(), config.getAppUniversalIdSelf(), config.getAppUniversalIdTypeSelf());
        final HL7Identity.HL7IdentityInformation selfId = new HL7IdentityInformation(appSelf, new HierarchicDesignator(null, null, null));
        final HierarchicDesignator appPartner = new HierarchicDesignator(config.getAppNamespaceIdPartner(), config.getAppUniversalIdPartner(), config.getAppUniversalIdTypePartner());
        final HL7Identity.HL7IdentityInformation partnerId = new HL7IdentityInformation(appPartner, new HierarchicDesignator(null, null, null));
        //Configure a parser config.
        String extenMatch = config.getGenericExtensionPattern();
        // A null pattern becomes an empty string so that Pattern.compile always gets a string.
        if (extenMatch == null) {
            extenMatch = "";
        }
        final Pattern pattern = Pattern.compile(extenMatch);
        // The constructor takes eight flags by position (length, characters, value repeats,
        // unknown segment, order, unused segment, segment repeats, missing required), then -1, the
        // pattern, the ACK structure, the MSH segment and one-element identity arrays; reordering
        // them would hand flags to the wrong parameters.
        HL7ParserConfig parserConfig = new HL7ParserConfig(config.isValueLengthErrorFail(), config.isInvalidCharacterInValueFail(), config.isWrongValuesRepeatsFail(),
                config.isUnknownSegmentFail(), config.isSegmentOutOfOrderFail(), config.isUnusedSegmentPresentFail(), config.isWrongSegmentsRepeatsFail(), config.isMissingRequiredValueFail(),
                -1, pattern, DocumentTestHL7.msg25ACK(), mshSegment(), new HL7Identity.HL7IdentityInformation[]{selfId}, new HL7Identity.HL7IdentityInformation[]{partnerId});

        // The envelope handler receives the MSH data map and returns the Structure the parser uses
        // for the message; it signals a rejected envelope by throwing LexicalException.
        final HL7SchemaParser parser =
                new HL7SchemaParser(ediContent, config.getCharacterEncoding().characterSet, new HL7EnvelopeHandler() {
                    @Override
                    public Structure handleMsh(Map data) throws LexicalException {
                        // The version comparison ignores case, so MSH-12 of 2.5.1 matches schema
                        // version 2.5.1, while 2.4 against 2.5.1 throws.
                        if (config.isValidateHL7Version()) {
                            String mshMessageVersion = (String) component(data, HL7_MSG_VERSION_FIELD, HL7_MSG_VERSION_COMPONENT);
                            String schemaVersion = getCombinedSchema().ediVersion().version();
                            if (!mshMessageVersion.equalsIgnoreCase(schemaVersion)) {
                                throw new LexicalException(MSG_VERSION_ERR_1 + mshMessageVersion + MSG_VERSION_ERR_2 + schemaVersion);
                            }
                        }
                        //Validate message processing ID is correct if specified.
                        final HL7ProcessingId procId = config.getProcessingId();
                        // equals is called on the configured value, so a message without the
                        // processing ID component counts as a mismatch rather than causing an
                        // error.
                        if (procId != null) {
                            Object msgProcId = component(data, HL7SchemaDefs.msgProcessingIDKey(), HL7SchemaDefs.ptProcessingIdKey());
                            if (!procId.idValue.equals(msgProcId)) {
                                throw new LexicalException(MSG_PROCESSING_ID_ERR + msgProcId);
                            }
                        }
                        // With exactly one structure loaded, neither the event map nor the message
                        // type is consulted.
                        if (messageSchemas.size() == 1) {
                           //If only one message we skip the message structure retrieval.
                            return messageSchemas.values().iterator().next();
                        }
                        // The ident is resolved from the MSH data, the event map (possibly null)
                        // and the MSH segment definition; no ident and an ident with no loaded
                        // structure give different errors.
                        Option<String> ident = getMessageStructure(data, eventStructures, mshSegment());
                        if (ident.isEmpty()) {
                            throw new LexicalException(MSG_STRUCTURE_ERR);
                        }
                        Structure struct = messageSchemas.get(ident.get());
                        if (struct == null) {
                            throw new LexicalException(STRUCTURE_LOAD_ERR + ident.get());
                        }
                        return struct;
                    }
                }, parserConfig);

        // Only exceptions thrown by parse() itself are wrapped; a failed Try is rethrown by get()
        // below without wrapping.
        final Try<Map<String, Object>> parse;
        try {
            parse = parser.parse();
        } catch (Exception exception) {
            throw new HL7TransformerException(exception.getMessage(), exception);
        }
        return parse.get();
    }

    /**
     * Write a message map to an ER7 encoded message.
     *
     * @param messageStructure the SVLEdi structure to be converted (ignored by HL7).
     * @param message          a Map in the format returned by the read method.
     * @return String representation of HL7 ER7 format.
     */
    public String write(String messageStructure, Map<String, Object> message) throws HL7TransformerException {
        // Null and empty maps are rejected before any lookup.
        if (message == null || message.isEmpty()) {
            throw new HL7TransformerException(new IllegalArgumentException(EMPTY_PAYLOAD_ERR));
        }
        // The checks run in this order (delimiters, structure, data, MSH, number, version), and
        // the first one that fails ends the write with HL7TransformerException.
        String useDelimiters = validateSetDelimiters(message);
        final Structure msgStructure = retrieveMessageStructure(message);
        final Map msgData = getMessageData(msgStructure.ident(), message);
        final Map mshSegment = getMSH(msgData, msgStructure);
        // The MSH control ID becomes the number that the writer's number provider returns.
        final String msgNumber = validateMessageNumber(mshSegment);
        validateMessageVersion(mshSegment);
        //Perform write with data.
        final OutputStream outputStream = new ByteArrayOutputStream();
        // Output always uses the ASCII charset from EdiConstants, whatever characterEncoding is
        // configured, together with the validated delimiter string and the MSH segment of the
        // chosen structure.
        HL7WriterConfig hl7WriterConfig = new HL7WriterConfig(false, -1, EdiConstants.ASCII_CHARSET, useDelimiters, HL7SchemaDefs.mshSegment(msgStructure));
        // The provider ignores sender and receiver and returns the captured msgNumber on every
        // call.
        HL7SchemaWriter writer = new HL7SchemaWriter(outputStream, msgStructure, new HL7NumberProvider() {
            @Override
            public String nextMessage(HL7IdentityInformation sender, HL7IdentityInformation receiver) {
                return msgNumber;
            }
        }, hl7WriterConfig);
        try {
            // The whole message map goes to the writer, not just msgData; get() rethrows a failed
            // Try, so that failure is wrapped like the others.
            writer.write(message).get();
        } catch (Exception e) {
            throw new HL7TransformerException(e.getMessage(), e);
        }
        // ByteArrayOutputStream.toString() decodes with the platform default charset.
        return outputStream.toString();
    }

    /**
     * ACK is served by the built-in 2.5 ACK structure even when no such structure was loaded; any
     * other ident must be in messageSchemas.
     */
    private Structure retrieveMessageStructure(Map<String, Object> message) throws HL7TransformerException {
        final String ident = (String) message.get(SchemaJavaValues$.MODULE$.structureId());
        if (ident == null) {
            throw new HL7TransformerException(IDENT_NOT_SET_ERR);
        }
        if ("ACK".equals(ident)) {
            return DocumentTestHL7.msg25ACK();
        }
        final Structure structure = messageSchemas.get(ident);
        if (structure == null) {
            throw new HL7TransformerException(STRUCTURE_LOAD_ERR + ident);
        }
        return structure;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getMessageData(String ident, Map<String, Object> message) throws HL7TransformerException {
        // Expects a nested map at message[dataKey][ident]; for ident X the segment data must sit
        // under dataKey, then X.
        final Map<String, Object> dataMap = (Map<String, Object>) message.get(SchemaJavaValues$.MODULE$.dataKey());
        if (dataMap == null) {
            throw new HL7TransformerException(DATA_NOT_SET_ERR);
        }
        final Map<String, Object> msgMap = (Map<String, Object>) dataMap.get(ident);
        if (msgMap == null) {
            throw new HL7TransformerException(STRUCTURE_DATA_MISSING_ERR);
        }
        return msgMap;
    }

    /**
     * The same version check as in the read handler, but it fails with HL7TransformerException
     * instead of LexicalException.
     */
    private void validateMessageVersion(Map mshSegment) throws HL7TransformerException {
        if (config.isValidateHL7Version()) {
            String mshMessageVersion = (String) component(mshSegment, HL7_MSG_VERSION_FIELD, HL7_MSG_VERSION_COMPONENT);
            String schemaVersion = getCombinedSchema().ediVersion().version();
            if (!mshMessageVersion.equalsIgnoreCase(schemaVersion)) {
                throw new HL7TransformerException(MSG_VERSION_ERR_1 + mshMessageVersion + MSG_VERSION_ERR_2 + schemaVersion);
            }
        }
    }

    private String validateMessageNumber(Map mshSegment) {
        // A null or empty control ID falls back to "0".
        String messageNumber = (String) mshSegment.get(HL7SchemaDefs.mshControlKey());
        if (messageNumber == null || messageNumber.isEmpty()) {
            messageNumber = "0";
        }
        return messageNumber;
    }

    private Map getMSH(Map<String, Object> msgMap, Structure structure) throws HL7TransformerException {
        // The key of the first heading item is taken as the MSH key; this relies on the structure
        // having a heading that starts with MSH.
        final String mshKey = structure.heading().get().items().apply(0).key();
        final Map mshSegment = (Map) msgMap.get(mshKey);
        if (mshSegment == null) {
            throw new HL7TransformerException(MSH_LOAD_ERR);
        }
        return mshSegment;
    }

    private String validateSetDelimiters(Map<String, Object> message) throws HL7TransformerException {
        // A delimiter string in the message takes precedence; otherwise one is built from Config
        // in the order field, component, repetition, escape, subcomponent, so |, ^, ~, \ and &
        // give "|^~\&".
        String delimiters = (String) message.get(SchemaJavaValues.delimiterCharacters());
        if (delimiters == null) {
            delimiters =
                    new String(new char[]{config.getFieldSeparator(),
                            config.getComponentSeparator(),
                            config.getRepetitionSeparator(),
                            config.getEscapeCharacter(),
                            config.getSubcompSeparator()});
        } else {
            // Only a string taken from the message is length-checked; "|^~\" has four characters
            // and is rejected.
            if (delimiters.length() != 5) {
                throw new HL7TransformerException(new IllegalArgumentException(DELIMITERS_NO_ERR + delimiters + '\''));
            }
        }
        final Set<Character> chars = new HashSet<>();
        // Each of the five characters must be neither a letter nor a digit, and all five must
        // differ: "|^~^&" fails on the second '^'.
        for (int i = 0; i < 5; i++) {
            char delim = delimiters.charAt(i);
            if (Character.isAlphabetic(delim) || Character.isDigit(delim)) {
                if(!(i == 2 && delim == 0)) { // optional repition separator character
                    throw new HL7TransformerException(new IllegalArgumentException(INVALID_DELIMITER_ERR + delim + '\''));
                }
            }
            // Set.add returns false for a character already seen.
            if (!chars.add(delim)) {
                throw new HL7TransformerException(new IllegalArgumentException(DUPLICATE_DELIMITER_ERR + delim + '\''));
            }
        }
        return delimiters;
    }

    /** The MSH segment of the loaded structures, or of the built-in 2.5 one when none is loaded. */
    private Segment mshSegment() {
        // With several structures loaded, the MSH segment comes from whichever one the HashMap
        // iterator yields first.
        return messageSchemas.isEmpty() ? DocumentTestHL7.segMSH25() : HL7SchemaDefs.mshSegment(messageSchemas.values().iterator().next());
    }

    /** A component of a composite field, or the field's value when it is not a composite. */
    private static Object component(Map data, String field, String component) {
        Object value = data.get(field);
        // When MSH-12 holds a map its VID-01 entry is returned; when it holds a plain string, that
        // string is returned.
        return value instanceof Map ? ((Map) value).get(component) : value;
    }

    public void setRegistry(MuleRegistry registry) {
        this.registry = registry;
    }

    @Override
    protected MuleRegistry getRegistry() {
        return registry;
    }

    @Override
    public List<String> getSchemas() {
        // Hands the configured schema paths to the base class.
        return config.getSchemas();
    }

    public List<Structure> getMessageStructures() {
        // Returns a new list, so callers cannot change messageSchemas through it.
        return new ArrayList<>(messageSchemas.values());
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }
}

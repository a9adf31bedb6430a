/*
 * Reads and writes X12 EDI for Mule flows, with settings taken either from this module's own
 * validated properties or, per message, from a registered B2B provider. onStart must run after the
 * properties are set: it builds the combined schema, optionally with the 997 or 999 acknowledgment
 * structure, and snapshots the properties into x12Config when no provider is used. read feeds the
 * input to X12InterchangeParser with an envelope handler and unwraps the parsed map. write fills
 * envelope defaults into the caller's map, settles the four delimiters and returns an
 * OutputHandler. That handler attaches a schema to each transaction set, numbers control segments
 * through an inline X12NumberProvider and streams the result, buffering it first when validation
 * is on.
 */
package org.mule.modules.edi.x12;

import _org.mule.modules.edi.base._1._3._1.lib.BaseEdiModule;
import _org.mule.modules.edi.base._1._3._1.lib.CachedOutputStream;
import _org.mule.modules.edi.base._1._3._1.lib.TapOutputStream;

import com.garletia.api.b2b.B2BProviderException;
import com.garletia.api.b2b.Direction;
import com.garletia.api.b2b.config.Config;
import com.garletia.api.b2b.config.ConfigType;
import com.garletia.api.b2b.config.QueryObject;
import com.garletia.api.b2b.transmission.Transmission;
import com.garletia.api.b2b.transmission.TransmissionSession;
import com.garletia.api.b2b.transmission.TransmissionType;
import com.garletia.flatfile.lexical.x12.X12Constants;
import com.garletia.flatfile.schema.SchemaJavaValues;
import com.garletia.flatfile.schema.model.EdiForm;
import com.garletia.flatfile.schema.model.EdiSchema;
import com.garletia.flatfile.schema.model.EdiSchemaVersion;
import com.garletia.flatfile.schema.model.HIPAA$;
import com.garletia.flatfile.schema.model.Structure;
import com.garletia.flatfile.schema.model.X12$;
import com.garletia.flatfile.schema.x12.X12Acknowledgment;
import com.garletia.flatfile.schema.x12.X12Error;
import com.garletia.flatfile.schema.x12.X12InterchangeParser;
import com.garletia.flatfile.schema.x12.X12NumberProvider;
import com.garletia.flatfile.schema.x12.X12SchemaDefs;
import com.garletia.flatfile.schema.x12.X12SchemaWriter;
import com.garletia.flatfile.schema.x12.X12WriteException;
import com.garletia.flatfile.schema.x12.X12WriterConfig;
import com.garletia.flatfile.schema.yaml.YamlReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.mule.api.MuleEvent;
import org.mule.api.annotations.param.MetaDataStaticKey;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.transport.OutputHandler;
import org.mule.modules.edi.x12.org.mule.modules.edi.x12.api.exception.X12ConnectorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.util.Try;

/**
 * This module is used to perform X12 parsing and serialization (read/write).
 */
public class X12EdiModule extends BaseEdiModule {

    /**
     * Each constant resolves its Charset once, when the enum is initialised, so a runtime lacking
     * one of these charsets fails on first use of the enum rather than at parse or write time.
     */
    public enum X12CharacterEncoding {
        ASCII("ASCII"),
        ISO8859_1("ISO-8859-1"),
        IBM1047("IBM1047"),
        UTF8("UTF-8");
        /**
         * Handed to X12InterchangeParser in read and to X12WriterConfig in write.
         */
        public final Charset characterSet;
        X12CharacterEncoding(String name) {
            this.characterSet = Charset.forName(name);
        }
    }

    /**
     * Thin wrapper over the library restriction, so configuration can use this enum while the
     * writer receives the library value through characterRestriction.
     */
    public enum X12CharacterRestriction {
        BASIC(X12Constants.CharacterRestriction.BASIC),
        EXTENDED(X12Constants.CharacterRestriction.EXTENDED),
        UNRESTRICTED(X12Constants.CharacterRestriction.UNRESTRICTED);
        public final X12Constants.CharacterRestriction characterRestriction;
        X12CharacterRestriction(X12Constants.CharacterRestriction base) {
            this.characterRestriction = base;
        }
    }

    /**
     * The whitespace string is the last argument of X12WriterConfig; NONE passes an empty string.
     */
    public enum SegmentWhitespace {
        NONE(""),
        LF("\n"),
        LFCR("\r\n"),
        CR("\r");
        public final String whitespace;
        SegmentWhitespace(String ws) {
            this.whitespace = ws;
        }
    }

    /**
     * A null SNIP type is meaningful too: read and write pass "type is not null" as a flag to the
     * parser and writer, and only TYPE2_HIPAA switches to HIPAA schemas and the HIPAA$ form.
     */
    public enum SnipType {
        TYPE1_X12,
        TYPE2_HIPAA
    }

    /**
     * Used only to log failures of outbound transmission tracking, which are swallowed.
     */
    private static final Logger logger = LoggerFactory.getLogger(X12EdiModule.class);

    /**
     * Set by onStart only when no B2B provider is used, and read by write in that case, so write
     * before onStart has no local configuration. Property setters called after onStart do not
     * reach it.
     */
    private X12Config x12Config;
    private List<String> schemas;
    /**
     * Boxed and defaulting to false; it switches onStart, read and write between provider lookups
     * and the local configuration.
     */
    private Boolean useB2BProvider = false;
    /**
     * The six self/partner ID fields are the last fallback in write, used when neither the message
     * map nor the operation parameters give a value.
     */
    private String interchangeIdQualifierSelf;
    private String interchangeIdSelf;
    private String groupIdSelf;
    private String interchangeIdQualifierPartner;
    private String interchangeIdPartner;
    private String groupIdPartner;
    /**
     * Also used directly by read for the parser charset, so it must be set even when a B2B
     * provider supplies write settings.
     */
    private X12CharacterEncoding characterEncoding;
    private X12CharacterRestriction stringCharacterSet;
    /**
     * Null means no substitution character; write then passes -1 to the writer configuration.
     */
    private Character stringSubstitutionChar;
    private String versionIdentifierSuffix;
    /**
     * Drives useHipaaSchemas, acknowledgmentSchema and the validation flags given to parser and
     * writer.
     */
    private SnipType snipValidationType;
    private boolean valueLengthErrorFail;
    private boolean invalidCharacterInValueFail;
    private boolean wrongValuesRepeatsFail;
    private boolean unknownsSegmentFail;
    private boolean segmentOutOfOrderFail;
    private boolean unusedSegmentPresentFail;
    private boolean wrongSegmentsRepeatsFail;
    private boolean reportSegmentErrors;
    private boolean requireUniqueInterchangeNumbers;
    private boolean requireUniqueGroupNumbers;
    private boolean requireUniqueTransactionNumbers;
    private boolean ackAllSets;
    private boolean generate999Acks;
    /**
     * When true, onStart adds the acknowledgment structure to the combined schema.
     */
    private boolean includeFASchema;
    // EDI X12 parser specific configuration Settings
    private String dataSeparator;
    private String componentSeparator;
    private String repetitionSeparator;
    private String segmentTerminator;
    private boolean validateBeforeWrite;
    private SegmentWhitespace lineEnding;
    private boolean sendUniqueGroupNumbers;
    private boolean sendUniqueTransactionNumbers;
    private String implementationConventionReference;
    /**
     * The three initial numbers seed control numbering in the write handler; their setters accept
     * 0 through 999999999.
     */
    private int initialInterchangeNumber;
    private int initialGroupNumber;
    private int initialSetNumber;
    private boolean ackRequested;
    /**
     * Setter restricts it to 'I', 'P' or 'T'; write turns it into a one-character interchange
     * usage value.
     */
    private Character defaultUsageIndicator;

    /**
     * Field injection; the setter allows wiring the registry by hand, and getRegistry exposes it
     * to the base class.
     */
    @Inject
    private MuleRegistry registry;

    public void setRegistry(MuleRegistry registry) {
        this.registry = registry;
    }

    @Override
    protected MuleRegistry getRegistry() {
        return registry;
    }

    /**
     * Builds the combined schema and the local configuration when the Mule context is started
     * @throws Exception
     */
    public void onStart() throws Exception {
        // Default X12 005010 version handed to buildCombinedSchema alongside the loaded schemas.
        EdiSchemaVersion dfltVersion = new EdiSchemaVersion(EdiForm.convertEdiForm("X12"), "005010");
        if (includeFASchema) {
            // The acknowledgment structure depends on generate999Acks and the SNIP type, so both
            // must be set before onStart.
            List<Structure> list = Collections.singletonList(acknowledgmentSchema());
            // The flag passed here, like useHipaaSchemas, is true only for TYPE2_HIPAA.
            buildCombinedSchema(list, dfltVersion, SnipType.TYPE2_HIPAA == getSnipValidationType());
        } else {
            buildCombinedSchema(null, dfltVersion, SnipType.TYPE2_HIPAA == getSnipValidationType());
        }

        // Use local x12Config if not using B2B provider
        if (!useB2BProvider) {
            // Snapshot taken once at start; write uses this object, not the live properties.
            this.x12Config = createLocalX12Config();
        }

        doStart();
    }

    /**
     * Check whether HIPAA schemas are used, i.e. the SNIP validation type is TYPE2_HIPAA
     * @return true if HIPAA schemas are used
     */
    public boolean useHipaaSchemas() {
        // Without a SNIP type plain X12 is used, as for the combined schema built in onStart.
        return SnipType.TYPE2_HIPAA == getSnipValidationType();
    }

    /**
     * This method is used to get the 997 or 999 acknowledgment schema based on the generate999Acks property
     * @return the acknowledgment schema
     */
    public Structure acknowledgmentSchema() {
        if (generate999Acks)
            return useHipaaSchemas() ? X12Acknowledgment.trans999hipaa() : X12Acknowledgment.trans999x12();
        else
            return useHipaaSchemas() ? X12Acknowledgment.trans997hipaa() : X12Acknowledgment.trans997x12();
    }

    /**
     * Parse X12 EDI data and return the data map.
     * @param ediContent Stream containing X12 EDI data.
     * @return Data map.
     */
    @Inject
    @MetaDataStaticKey(type = "InMessage")
    public Map<String, Object> read(InputStream ediContent, MuleEvent event) throws Exception {
        // Note that in the provider branch the stream itself is not read: the payload comes from
        // the event message as bytes.
        if (ediContent == null) {
            throw new RuntimeException("Couldn't get the file");
        }

        Map<String, Object> parsedX12;

        // Use B2B Provider service if indicated
        if (useB2BProvider) {
            // Must run before b2bProvider is used by the envelope handler below.
            loadB2BProvider();
            // Buffered as bytes so the parser, the envelope handler and inbound tracking all see
            // the same content.
            byte[] payload = event.getMessage().getPayloadAsBytes();
            // Arguments: input, SNIP validation on when any type is set, charset from
            // characterEncoding (which must be non-null), HIPAA or X12 form, and the
            // provider-backed envelope handler.
            X12InterchangeParser parser = new X12InterchangeParser(
                    new ByteArrayInputStream(payload),
                    snipValidationType != null,
                    characterEncoding.characterSet,
                    useHipaaSchemas() ? HIPAA$.MODULE$ : X12$.MODULE$,
                    new B2BProviderEnvelopeHandler(b2bProvider, this, event, payload));
            // Parse failures surface here as exceptions, before any transmission is tracked.
            parsedX12 = parse(parser);
            // Tracking happens only after a successful parse; the session is stored under the same
            // flow variable name that write uses for outbound sessions.
            TransmissionSession transmissionSession =
                    transmissionSupport.trackInboundTransmission(event, payload, parsedX12, TransmissionType.X12);
            event.setFlowVariable("b2bTransmissionSession", transmissionSession);
        } else {
            // Local path streams the original input directly, with envelope handling that does not
            // go through the provider.
            X12InterchangeParser parser = new X12InterchangeParser(
                    ediContent,
                    snipValidationType != null,
                    characterEncoding.characterSet,
                    useHipaaSchemas() ? HIPAA$.MODULE$ : X12$.MODULE$,
                    new DirectEnvelopeHandler(this));
            parsedX12 = parse(parser);
        }
        return parsedX12;
    }

    /**
     * Serialize a data map to X12 EDI.
     *
     * @param map Data map.
     * @param interIdQualSelf Sender interchange ID qualifier, if not specified in a message.
     * @param interIdSelf Sender interchange ID, if not specified in a message.
     * @param grpIdSelf Sender group ID, if not specified in a message.
     * @param interIdQualPartner Receiver interchange ID qualifier, if not specified in a message.
     * @param interIdPartner Receiver interchange ID, if not specified in a message.
     * @param grpIdPartner Receiver group ID, if not specified in a message.
     * @param event Mule event
     * @return Returns a OutputHandler with the data map
     * @throws java.lang.Exception
     */
    @Inject
    public OutputHandler write(
        @MetaDataStaticKey(type = "OutMessage") Map<String, Object> map,
        String interIdQualSelf,
        String interIdSelf,
        String grpIdSelf,
        String interIdQualPartner,
        String interIdPartner,
        String grpIdPartner,
        final MuleEvent event) throws Exception {
        // The caller's map is changed in place: missing group and interchange maps are created and
        // later filled with defaults.
        Map<String, Object> gmap = (Map<String, Object>) map.get(SchemaJavaValues.groupKey());
        if (gmap == null) {
            gmap = new HashMap<String, Object>();
            map.put(SchemaJavaValues.groupKey(), gmap);
        }
        Map<String, Object> imap = (Map<String, Object>) map.get(SchemaJavaValues.interchangeKey());
        if (imap == null) {
            imap = new HashMap<String, Object>();
            map.put(SchemaJavaValues.interchangeKey(), imap);
        }
        // For each ID, a value already in the message map wins; otherwise nonnull is given the
        // operation parameter first and the configured property second.
        String selectedInterIdQualSelf = imap.get(X12SchemaDefs.interSenderQualKey()) == null ? nonnull(interIdQualSelf, interchangeIdQualifierSelf)
                : (String) imap.get(X12SchemaDefs.interSenderQualKey());
        String selectedInterIdSelf = imap.get(X12SchemaDefs.interSenderInfoKey()) == null ? nonnull(interIdSelf, interchangeIdSelf)
                : (String) imap.get(X12SchemaDefs.interSenderInfoKey());
        String selectedGrpIdSelf = gmap.get(X12SchemaDefs.groupApplicationSenderKey()) == null ? nonnull(grpIdSelf, groupIdSelf)
                : (String) gmap.get(X12SchemaDefs.groupApplicationSenderKey());
        String selectedInterIdQualPartner = imap.get(X12SchemaDefs.interReceiverQualKey()) == null ? nonnull(interIdQualPartner, interchangeIdQualifierPartner)
                : (String) imap.get(X12SchemaDefs.interReceiverQualKey());
        String selectedInterIdPartner = imap.get(X12SchemaDefs.interReceiverInfoKey()) == null ? nonnull(interIdPartner, interchangeIdPartner)
                : (String) imap.get(X12SchemaDefs.interReceiverInfoKey());
        String selectedGrpIdPartner = gmap.get(X12SchemaDefs.groupApplicationReceiverKey()) == null ? nonnull(grpIdPartner, groupIdPartner)
                : (String) gmap.get(X12SchemaDefs.groupApplicationReceiverKey());

        // Use B2B Provider service if indicated
        final X12Config writeX12Config;
        // Provider write settings are looked up per call, keyed by sender ID, receiver ID and
        // interchange version.
        if (this.useB2BProvider) {
            loadB2BProvider();
            // Get or create query object
            QueryObject queryObject = queryObjectFactory.create();
            queryObject.put("fromPartyIdentifier", selectedInterIdSelf);
            queryObject.put("toPartyIdentifier", selectedInterIdPartner);
            // Without a version in the interchange map, the key uses the first five characters of
            // the combined schema version, e.g. "005010" gives "00501".
            queryObject.put("version", nonnull((Serializable) imap.get(X12SchemaDefs.interControlVersionKey()), getCombinedSchema().ediVersion().version().substring(0, 5)));
            // Get config via B2B Provider lookup
            Config writeB2BProviderConfig = this.b2bProvider.getConfig(ConfigType.X12, Direction.OUTBOUND, queryObject);
            // A missing provider config fails the operation before any output handler exists, so
            // nothing is written.
            if (writeB2BProviderConfig == null) {
                throw new Exception("Queried registered B2B Provider for X12 write config but none was found. Check your configuration. Lookup key used was: " + queryObject.toString());
            }
            // Map B2B Provider config to local X12Config settings
            writeX12Config = mapB2BProviderWriteConfigToX12Config(writeB2BProviderConfig);
        } else {
            writeX12Config = this.x12Config;
        }


        // A delimiter string in the message overrides the configuration; the built default is
        // exactly four characters, in the order data, component, repetition, segment terminator.
        String delims = (String) map.get(SchemaJavaValues.delimiterCharacters());
        if (delims == null)
            delims = new String(new char[]{writeX12Config.getDataSeparator(), writeX12Config.getComponentSeparator(), writeX12Config.getRepetitionSeparator(), writeX12Config.getSegmentTerminator()});
        else if (delims.length() < 4 || delims.length() > 5) {
            throw new IllegalArgumentException(SchemaJavaValues.delimiterCharacters() + " value must be 4 or 5 characters: '" + delims + "'");
        }

        // Rejects letters and digits, except 'U' in the repetition position, and any repeat among
        // the four. Example: "*:U~" passes, "*:*~" fails on the second '*', "1:U~" fails on '1'.
        Set<Character> chars = new HashSet<Character>();
        for (int i = 0; i < 4; i += 1) {
            char delim = delims.charAt(i);
            if ((Character.isAlphabetic(delim) || Character.isDigit(delim)) && (i != 2 || delim != 'U')) {
                throw new IllegalArgumentException("Invalid delimiter character: '" + delim + "'");
            }
            if (!chars.add(delim)) {
                throw new IllegalArgumentException("Duplicate delimiter character: '" + delim + "'");
            }
        }
        // delims is reassigned above, so the anonymous handler needs this final copy to capture
        // it.
        final String useDelims = delims;
        // containsKey is used, so a key present with a null value is left as is; the default "1"
        // or "0" comes from ackRequested.
        if (!imap.containsKey(X12SchemaDefs.interAckRequestedKey()))
            imap.put(X12SchemaDefs.interAckRequestedKey(), writeX12Config.isAckRequested() ? "1" : "0");
        // Same five-character version rule as the provider lookup key, e.g. "005010" becomes
        // "00501".
        if (!imap.containsKey(X12SchemaDefs.interControlVersionKey()))
            imap.put(X12SchemaDefs.interControlVersionKey(), getCombinedSchema().ediVersion().version().substring(0, 5));
        // Unboxes defaultUsageIndicator, so the chosen config must carry one.
        if (!imap.containsKey(X12SchemaDefs.interUsageIndicatorKey()))
            imap.put(X12SchemaDefs.interUsageIndicatorKey(), new String(new char[]{writeX12Config.getDefaultUsageIndicator()}));
        // Writes the IDs resolved above back into the interchange and group maps through
        // setNullDefault.
        setNullDefault(X12SchemaDefs.interSenderQualKey(), selectedInterIdQualSelf, imap);
        setNullDefault(X12SchemaDefs.interSenderInfoKey(), selectedInterIdSelf, imap);
        setNullDefault(X12SchemaDefs.interReceiverQualKey(), selectedInterIdQualPartner, imap);
        setNullDefault(X12SchemaDefs.interReceiverInfoKey(), selectedInterIdPartner, imap);
        setNullDefault(X12SchemaDefs.groupApplicationSenderKey(), selectedGrpIdSelf, gmap);
        setNullDefault(X12SchemaDefs.groupApplicationReceiverKey(), selectedGrpIdPartner, gmap);
        // "X" is offered as the group responsible agency code.
        setNullDefault(X12SchemaDefs.groupResponsibleAgencyKey(), "X", gmap);
        // Full schema version plus optional suffix, e.g. "005010" with suffix "ABC" gives
        // "005010ABC"; a null suffix adds nothing.
        String versionId = getCombinedSchema().ediVersion().version() + (writeX12Config.getVersionIdentifierSuffix() == null ? "" : writeX12Config.getVersionIdentifierSuffix());
        setNullDefault(X12SchemaDefs.groupVersionReleaseIndustryKey(), versionId, gmap);
        // Unlike the defaults above, a non-empty reference always overwrites any value already in
        // the set map.
        if (!isEmpty(writeX12Config.getImplementationConventionReference())) {
            Map<String, Object> smap = (Map<String, Object>) map.get(X12SchemaDefs.setKey());
            if (smap == null) {
                smap = new HashMap<String, Object>();
                map.put(X12SchemaDefs.setKey(), smap);
            }
            smap.put(X12SchemaDefs.setImplementationConventionKey(), writeX12Config.getImplementationConventionReference());
        }
        // Captured now so the handler sees the setting that was in force when write was called.
        final boolean validate = writeX12Config.isValidateBeforeWrite();

        // Nothing is serialized until Mule calls this handler; schema lookup, control numbering
        // and output all happen then, using the values fixed above.
        return new OutputHandler() {
            public void write(MuleEvent onWriteEvent, OutputStream output) throws IOException {
                ByteArrayOutputStream tapStream = new ByteArrayOutputStream();
                // -1 tells the writer config that there is no substitution character.
                final int subChar = writeX12Config.getStringSubstitutionChar() == null ? -1 : (int) writeX12Config.getStringSubstitutionChar();
                X12WriterConfig config = new X12WriterConfig(true, validate,
                        writeX12Config.getStringCharacterSet().characterRestriction, subChar, writeX12Config.getCharacterEncoding().characterSet, useDelims, writeX12Config.getLineEnding().whitespace);
                // Walks transactions as version key, then transaction set ID, then list of set
                // maps; absent levels default to empty, and empty lists are skipped.
                Map<String, Object> trMap = (Map<String, Object>) getOrDefault(map, X12SchemaDefs.transactionsMap(), Collections.emptyMap());
                for (String vkey : trMap.keySet()) {
                    Map<String, Object> verMap = (Map<String, Object>) getOrDefault(trMap, vkey, Collections.emptyMap());
                    for (String tkey : verMap.keySet()) {
                        List<Map<String, Object>> sets = (List<Map<String, Object>>) getOrDefault(verMap, tkey, Collections.emptyList());
                        if (!sets.isEmpty()) {
                            // Check for Transaction set Schema lookup via B2B Provider
                            Structure structure = null;
                            // Provider lookup here adds the message type, and a version only when
                            // the first set of the list carries its own interchange map.
                            if (useB2BProvider) {
                                QueryObject queryObject = queryObjectFactory.create();
                                queryObject.put("fromPartyIdentifier", selectedInterIdSelf);
                                queryObject.put("toPartyIdentifier", selectedInterIdPartner);
                                queryObject.put("messageType", tkey);
                                if (sets.get(0).get(SchemaJavaValues.interchangeKey()) != null) {
                                    queryObject.put("version", (String) ((Map)sets.get(0).get(SchemaJavaValues.interchangeKey())).get(X12SchemaDefs.interControlVersionKey()));
                                }
                                try {
                                    Config transactionSetB2BProviderConfig = b2bProvider.getConfig(ConfigType.X12, Direction.OUTBOUND, queryObject);
                                    // When the provider has no config or it holds no "schema" entry,
                                    // structure stays null and the local lookup below is used.
                                    if (transactionSetB2BProviderConfig != null && transactionSetB2BProviderConfig.get("schema") != null) {
                                        // The provider's "schema" entry is read as YAML text, and
                                        // the structure is picked by set ID; Scala's map apply
                                        // throws if the schema lacks that ID.
                                        YamlReader yamlrdr = new YamlReader();
                                        EdiSchema schema = yamlrdr.loadYaml(new StringReader(((Serializable) transactionSetB2BProviderConfig.get("schema")).toString()), CURRENT_DIR_LIST);
                                        structure = schema.structures().apply(tkey);
                                    }
                                } catch (B2BProviderException bpe) {
                                    // Wrapped because OutputHandler.write may only throw
                                    // IOException.
                                    throw new IOException(bpe);
                                }
                            }
                            // Otherwise use local lookup
                            if (structure == null)
                                structure = getStructureSchema(useHipaaSchemas() ? vkey : vkey.substring(1), tkey);
                            // Every set of this type gets the same structure under the
                            // structureSchema key.
                            for (Map<String, Object> set : sets) {
                                set.put(SchemaJavaValues.structureSchema(), structure);
                            }
                        }
                    }
                }
                // If B2B Provider service type, tap the output stream
                final OutputStream out = useB2BProvider ? new TapOutputStream(output, tapStream) : output;
                // With validation on, output goes to a cache and reaches the real stream only
                // after the whole write succeeds, so a failed write emits nothing.
                final OutputStream os = validate ? new CachedOutputStream() : out;
                X12SchemaWriter writer = new X12SchemaWriter(os,
                        new X12NumberProvider() {
                            // Per-handler counters; until nextInterchange or nextGroup reset them
                            // they start at zero.
                            int groupNum;
                            int setNum;

                            /**
                             * Combine parts of the interchange identifier into a
                             * single string.
                             *
                             * @param senderQual Sender code
                             * @param senderId Sender id
                             * @param receiverQual Receiver code
                             * @param receiverId Receiver id
                             * @return identifier
                             */
                            @Override
                            public String interchangeIdentifier(String senderQual, String senderId, String receiverQual, String receiverId) {
                                // Plain concatenation, e.g. "ZZ", "ACME", "ZZ", "PARTNER" gives
                                // "ZZACMEZZPARTNER", which then keys the interchange counter.
                                return senderQual + senderId + receiverQual + receiverId;
                            }

                            /**
                             * Get next interchange control number. Note the group
                             * number is reset to its initial value at this time.
                             *
                             * @param interchange Interchange identifier
                             * @return Interchange number
                             */
                            @Override
                            public int nextInterchange(String interchange) {
                                // Resetting here makes non-unique group numbers restart at
                                // initialGroupNumber in each interchange.
                                groupNum = writeX12Config.getInitialGroupNumber();
                                return getNextInteger(interchange, writeX12Config.getInitialInterchangeNumber());
                            }

                            /**
                             * Get next group control number. Note the set number
                             * is reset to its initial value at this time.
                             *
                             * @param interchange Interchange identifier
                             * @param senderCode Sender code
                             * @param receiverCode Receiver id
                             * @return Group number
                             */
                            @Override
                            public int nextGroup(String interchange, String senderCode, String receiverCode) {
                                // Resetting here makes non-unique set numbers restart at
                                // initialSetNumber in each group.
                                setNum = writeX12Config.getInitialSetNumber();
                                int functionalGroupControlNo;
                                if (writeX12Config.isSendUniqueGroupNumbers()) {
                                    // The "*" separator keeps this counter key distinct from the
                                    // set counter key, which uses "+".
                                    functionalGroupControlNo = getNextInteger(interchange + "*" + senderCode + receiverCode, writeX12Config.getInitialGroupNumber());
                                } else {
                                    // Post-increment: with initialGroupNumber 1 the first group
                                    // gets 1, the next 2.
                                    functionalGroupControlNo = groupNum++;
                                }
                                return functionalGroupControlNo;
                            }

                            /**
                             * Get next transaction control number. Value is
                             * unique to the group if
                             * isSendUniqueTransactionNumbers() is true.
                             *
                             * @param interchange Interchange identifier
                             * @param senderCode Sender code
                             * @param receiverCode Receiver id
                             * @return Transaction number
                             */
                            @Override
                            public String nextSet(String interchange, String senderCode, String receiverCode) {
                                if (writeX12Config.isSendUniqueTransactionNumbers()) {
                                    // Shared counter keyed by interchange plus sender and receiver
                                    // codes, seeded with initialSetNumber.
                                    return Integer.toString(getNextInteger(interchange + "+" + senderCode + receiverCode, writeX12Config.getInitialSetNumber()));
                                } else {
                                    // Returned as text; with initialSetNumber 1 the sets of one
                                    // group get "1", "2", "3".
                                    return Integer.toString(setNum++);
                                }
                            }
                        }, config,
                        useHipaaSchemas() ? HIPAA$.MODULE$ : X12$.MODULE$, getSnipValidationType() != null);
                try {
                    // Calling get makes a failed write surface as an exception here instead of
                    // being left in the result.
                    writer.write(map).get();
                } catch (Exception e) {
                    // Drops the cached bytes so partial output never reaches the real stream.
                    if (validate)
                        ((CachedOutputStream) os).discard();
                    // Library write errors are joined one per line after a header line; any other
                    // failure is wrapped with its cause.
                    if (e instanceof X12WriteException) {
                        X12WriteException xe = (X12WriteException) e;
                        X12Error[] errors = xe.errors();
                        StringBuilder builder = new StringBuilder("Errors in write operation:");
                        for (X12Error error : errors) {
                            builder.append("\n");
                            builder.append(error.getErrorText());
                        }
                        throw new X12ConnectorException(builder.toString());
                    } else
                        throw new X12ConnectorException("Error on write operation", e);
                }
                // Reached only after a successful write, so the real stream receives the complete
                // document or nothing.
                if (validate)
                    ((CachedOutputStream) os).writeCacheTo(out);

                // Runs after the EDI has been written; tracking failures are logged and swallowed,
                // since the output already went out.
                try {
                    if (useB2BProvider) {
                        // Send transmission
                        Transmission transmission = transmissionSupport.newTransmission();
                        transmission.put("edi", map);
                        // The original filename is optional and copied only when the inbound
                        // property exists.
                        String filename = (String) onWriteEvent.getMessage().getInboundProperty("originalFilename");
                        if (filename != null) {
                            transmission.put("filename", filename);
                        }
                        transmission.put("content", tapStream.toByteArray());
                        TransmissionSession transmissionSession = transmissionSupport.trackTransmission(b2bProvider, onWriteEvent, Direction.OUTBOUND, transmission, TransmissionType.X12);
                        // Stored on the event given to the handler, not the event passed to write.
                        onWriteEvent.setFlowVariable("b2bTransmissionSession", transmissionSession);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Helper method to validate a String property
     * @param text
     * @param maxl
     * @param chset
     * @param name
     * @return valid String
     */
    protected String validateStringProperty(String text, int maxl, X12Constants.CharacterRestriction chset, String name) {
        // Checks length first, then every character against the restriction's flag table indexed
        // by character code. Example: with maxl 15, a 16-character ID is rejected before any
        // character check.
        int length = text.length();
        if (length > maxl) {
            throw new IllegalArgumentException("Value '" + text + "' too long for " + name);
        }
        boolean[] allowedChars = chset.flags();
        for (int i = 0; i < length; i += 1) {
            char chr = text.charAt(i);
            // Characters outside the flag table are rejected
            if (chr >= allowedChars.length || !allowedChars[chr]) {
                throw new IllegalArgumentException("Character '" + chr + "' not allowed in string value " + name);
            }
        }
        return text;
    }

    /**
     * Helper method to validate a number property
     * @param number
     * @param name
     * @return valid number
     */
    protected int validateNumberProperty(int number, String name) {
        // Accepts 0 through 999999999, i.e. at most nine digits; 1000000000 or -1 is rejected.
        if (number > 999999999) {
            throw new IllegalArgumentException("Value '" + number + "' too large for " + name);
        }
        if (number < 0) {
            throw new IllegalArgumentException("Value for " + name + " must be positive");
        }
        return number;
    }

    /**
     * Set of relative pathnames from classpath to load as the schema.
     *
     * @return List of schema pathnames.
     */
    @Override
    public List<String> getSchemas() {
        // Base class reads this list to load schemas from the classpath.
        return schemas;
    }


    /**
     * Set of relative pathnames from classpath to load as the schema.
     *
     * @param schemas List of schema pathnames.
     */
    public void setSchemas(List<String> schemas) {
        this.schemas = schemas;
    }

    public String getInterchangeIdQualifierSelf() {
        return interchangeIdQualifierSelf;
    }

    public void setInterchangeIdQualifierSelf(String interchangeIdQualifierSelf) {
        // The qualifier goes through validateIdProperty with the bounds 2 and 2.
        this.interchangeIdQualifierSelf = validateIdProperty(interchangeIdQualifierSelf, 2, 2, "interchangeIdQualifierSelf");
    }


    public String getInterchangeIdSelf() {
        return interchangeIdSelf;
    }

    public void setInterchangeIdSelf(String interchangeIdSelf) {
        // At most 15 characters from the EXTENDED set; the same rule applies to the other self and
        // partner IDs.
        this.interchangeIdSelf = validateStringProperty(interchangeIdSelf, 15, X12Constants.CharacterRestriction.EXTENDED, "interchangeIdSelf");
    }


    public int getInitialInterchangeNumber() {
        return initialInterchangeNumber;
    }

    public void setInitialInterchangeNumber(int initialInterchangeNumber) {
        // Checked against the nine-digit range at set time, so a bad value fails configuration,
        // not writing.
        this.initialInterchangeNumber = validateNumberProperty(initialInterchangeNumber, "initialInterchangeNumber");
    }

    public String getGroupIdSelf() {
        return groupIdSelf;
    }

    public void setGroupIdSelf(String groupIdSelf) {
        this.groupIdSelf = validateStringProperty(groupIdSelf, 15, X12Constants.CharacterRestriction.EXTENDED, "groupIdSelf");
    }

    public String getInterchangeIdQualifierPartner() {
        return interchangeIdQualifierPartner;
    }

    public void setInterchangeIdQualifierPartner(String interchangeIdQualifierPartner) {
        this.interchangeIdQualifierPartner = validateIdProperty(interchangeIdQualifierPartner, 2, 2, "interchangeIdQualifierPartner");
    }

    public String getInterchangeIdPartner() {
        return interchangeIdPartner;
    }

    public void setInterchangeIdPartner(String interchangeIdPartner) {
        this.interchangeIdPartner = validateStringProperty(interchangeIdPartner, 15, X12Constants.CharacterRestriction.EXTENDED, "interchangeIdPartner");
    }

    public String getGroupIdPartner() {
        return groupIdPartner;
    }

    public void setGroupIdPartner(String groupIdPartner) {
        this.groupIdPartner = validateStringProperty(groupIdPartner, 15, X12Constants.CharacterRestriction.EXTENDED, "groupIdPartner");
    }

    public boolean getAckRequested() {
        return ackRequested;
    }

    public void setAckRequested(boolean ackRequested) {
        this.ackRequested = ackRequested;
    }

    public String getImplementationConventionReference() {
        return implementationConventionReference;
    }

    public void setImplementationConventionReference(String implementationConventionReference) {
        // At most 35 EXTENDED characters; write puts a non-empty value into each set map.
        this.implementationConventionReference = validateStringProperty(implementationConventionReference, 35, X12Constants.CharacterRestriction.EXTENDED, "implementationConventionReference");
    }

    public boolean getValueLengthErrorFail() {
        return valueLengthErrorFail;
    }

    public void setValueLengthErrorFail(boolean valueLengthErrorFail) {
        this.valueLengthErrorFail = valueLengthErrorFail;
    }

    public X12CharacterRestriction getStringCharacterSet() {
        return stringCharacterSet;
    }

    public void setStringCharacterSet(X12CharacterRestriction stringCharacterSet) {
        this.stringCharacterSet = stringCharacterSet;
    }

    public Character getStringSubstitutionChar() {
        return stringSubstitutionChar;
    }

    public void setStringSubstitutionChar(Character stringSubstitutionChar) {
        // Checked with the same validateSeparator used for the repetition separator.
        this.stringSubstitutionChar = validateSeparator(stringSubstitutionChar, "stringSubstitutionChar");
    }

    public boolean getInvalidCharacterInValueFail() {
        return invalidCharacterInValueFail;
    }

    public void setInvalidCharacterInValueFail(boolean invalidCharacterInValueFail) {
        this.invalidCharacterInValueFail = invalidCharacterInValueFail;
    }

    public boolean getWrongValuesRepeatsFail() {
        return wrongValuesRepeatsFail;
    }

    public void setWrongValuesRepeatsFail(boolean wrongValuesRepeatsFail) {
        this.wrongValuesRepeatsFail = wrongValuesRepeatsFail;
    }

    public boolean getUnknownsSegmentFail() {
        return unknownsSegmentFail;
    }

    public void setUnknownsSegmentFail(boolean unknownsSegmentFail) {
        this.unknownsSegmentFail = unknownsSegmentFail;
    }

    public boolean getSegmentOutOfOrderFail() {
        return segmentOutOfOrderFail;
    }

    public void setSegmentOutOfOrderFail(boolean segmentOutOfOrderFail) {
        this.segmentOutOfOrderFail = segmentOutOfOrderFail;
    }

    public boolean getUnusedSegmentPresentFail() {
        return unusedSegmentPresentFail;
    }

    public void setUnusedSegmentPresentFail(boolean unusedSegmentPresentFail) {
        this.unusedSegmentPresentFail = unusedSegmentPresentFail;
    }

    public boolean getWrongSegmentsRepeatsFail() {
        return wrongSegmentsRepeatsFail;
    }

    public void setWrongSegmentsRepeatsFail(boolean wrongSegmentsRepeatsFail) {
        this.wrongSegmentsRepeatsFail = wrongSegmentsRepeatsFail;
    }

    public boolean getReportSegmentErrors() {
        return reportSegmentErrors;
    }

    public void setReportSegmentErrors(boolean reportSegmentErrors) {
        this.reportSegmentErrors = reportSegmentErrors;
    }

    public boolean isRequireUniqueInterchangeNumbers() {
        return requireUniqueInterchangeNumbers;
    }

    public void setRequireUniqueInterchangeNumbers(boolean requireUniqueInterchangeNumbers) {
        this.requireUniqueInterchangeNumbers = requireUniqueInterchangeNumbers;
    }

    public boolean isRequireUniqueGroupNumbers() {
        return requireUniqueGroupNumbers;
    }

    public void setRequireUniqueGroupNumbers(boolean requireUniqueGroupNumbers) {
        this.requireUniqueGroupNumbers = requireUniqueGroupNumbers;
    }

    public boolean isRequireUniqueTransactionNumbers() {
        return requireUniqueTransactionNumbers;
    }

    public void setRequireUniqueTransactionNumbers(boolean requireUniqueTransactionNumbers) {
        this.requireUniqueTransactionNumbers = requireUniqueTransactionNumbers;
    }

    public boolean isSendUniqueGroupNumbers() {
        return sendUniqueGroupNumbers;
    }

    public void setSendUniqueGroupNumbers(boolean sendUniqueGroupNumbers) {
        this.sendUniqueGroupNumbers = sendUniqueGroupNumbers;
    }

    public boolean isSendUniqueTransactionNumbers() {
        return sendUniqueTransactionNumbers;
    }

    public void setSendUniqueTransactionNumbers(boolean sendUniqueTransactionNumbers) {
        this.sendUniqueTransactionNumbers = sendUniqueTransactionNumbers;
    }

    public int getInitialGroupNumber() {
        return initialGroupNumber;
    }

    public void setInitialGroupNumber(int initialGroupNumber) {
        this.initialGroupNumber = validateNumberProperty(initialGroupNumber, "initialGroupNumber");
    }

    public int getInitialSetNumber() {
        return initialSetNumber;
    }

    public void setInitialSetNumber(int initialSetNumber) {
        this.initialSetNumber = validateNumberProperty(initialSetNumber, "initialSetNumber");
    }

    public Character getDefaultUsageIndicator() {
        return defaultUsageIndicator;
    }

    public void setDefaultUsageIndicator(Character defaultUsageIndicator) {
        // Accepts only 'I', 'P' or 'T', e.g. 'P' passes and 'X' throws.
        if ("IPT".indexOf((char) defaultUsageIndicator) < 0) {
            throw new IllegalArgumentException("Character '" + defaultUsageIndicator + "' is not a valid choice for defaultUsageIndicator");
        }
        this.defaultUsageIndicator = defaultUsageIndicator;
    }

    public boolean isAckAllSets() {
        return ackAllSets;
    }

    public void setAckAllSets(boolean ackAllSets) {
        this.ackAllSets = ackAllSets;
    }

    public boolean isGenerate999Acks() {
        return generate999Acks;
    }

    public void setGenerate999Acks(boolean generate999Acks) {
        this.generate999Acks = generate999Acks;
    }

    public boolean isIncludeFASchema() {
        return includeFASchema;
    }

    public void setIncludeFASchema(boolean includeFASchema) {
        this.includeFASchema = includeFASchema;
    }

    public X12CharacterEncoding getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(X12CharacterEncoding characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public Character getDataSeparator() {
        // Conversion happens on every get, so a bad separator string fails when read, not when
        // set.
        return ParserUtils.convertToProperty("dataSeparator property", dataSeparator);
    }

    /**
     * EDI Data separator.
     *
     * @param dataSeparator EDI Data separator.
     */
    public void setDataSeparator(String dataSeparator) {
        this.dataSeparator = dataSeparator;
    }

    public Character getComponentSeparator() {
        return ParserUtils.convertToProperty("componentSeparator property", componentSeparator);
    }

    /**
     * EDI Component separator.
     *
     * @param componentSeparator EDI Component separator
     */
    public void setComponentSeparator(String componentSeparator) {
        this.componentSeparator = componentSeparator;
    }

    public Character getRepetitionSeparator() {
        Character separator = ParserUtils.convertToProperty("repetitionSeparator property", repetitionSeparator);
        // 'U' bypasses separator validation, matching the 'U' exception in write's delimiter
        // check.
        return separator == 'U' ? separator : validateSeparator(separator, "repetitionSeparator");
    }

    /**
     * EDI Repetition separator.
     *
     * @param repetitionSeparator EDI Repetition separator
     */
    public void setRepetitionSeparator(String repetitionSeparator) {
        this.repetitionSeparator = repetitionSeparator;
    }

    public Character getSegmentTerminator() {
        return ParserUtils.convertToProperty("segmentTerminator property", segmentTerminator);
    }

    /**
     * EDI Segment terminator.
     *
     * @param segmentTerminator EDI Segment terminator
     */
    public void setSegmentTerminator(String segmentTerminator) {
        this.segmentTerminator = segmentTerminator;
    }

    public boolean isValidateBeforeWrite() {
        return validateBeforeWrite;
    }

    public void setValidateBeforeWrite(boolean validateBeforeWrite) {
        this.validateBeforeWrite = validateBeforeWrite;
    }

    public SegmentWhitespace getLineEnding() {
        return lineEnding;
    }

    public void setLineEnding(SegmentWhitespace lineEnding) {
        this.lineEnding = lineEnding;
    }

    public SnipType getSnipValidationType() {
        return snipValidationType;
    }

    public void setSnipValidationType(SnipType snipValidationType) {
        this.snipValidationType = snipValidationType;
    }
    
    public String getVersionIdentifierSuffix() {
        return versionIdentifierSuffix;
    }

    public void setVersionIdentifierSuffix(String versionIdentifierSuffix) {
        // At most six EXTENDED characters, appended to the group version in write.
        this.versionIdentifierSuffix = validateStringProperty(versionIdentifierSuffix, 6, X12Constants.CharacterRestriction.EXTENDED, "versionIdentifierSuffix");
    }

    public Boolean getUseB2BProvider() {
        return useB2BProvider;
    }

    public void setUseB2BProvider(Boolean useB2BProvider) {
        this.useB2BProvider = useB2BProvider;
    }

    /**
     * Given a version and a setId, find a schema
     *
     * @param version
     * @param setId
     * @return Schema (type s)
     */
    protected Structure getStructureSchema(String version, String setId) {
        // The 997 and 999 sets always use built-in acknowledgment structures, whatever the
        // version; other IDs go to getSchema under "HIPAA" or "X12".
        if (setId.equals("997"))
            return useHipaaSchemas() ? X12Acknowledgment.trans997hipaa() : X12Acknowledgment.trans997x12();
        else if (setId.equals("999"))
            return useHipaaSchemas() ? X12Acknowledgment.trans999hipaa() : X12Acknowledgment.trans999x12();
        else if (useHipaaSchemas())
            return getSchema("HIPAA", version, setId);
        else
            return getSchema("X12", version, setId);
    }

    /**
     * Given a ediB2BProviderconfig B2B Provider client config map, map to X12 Config
     *
     * @param ediB2BProviderConfig
     * @return X12Config
     */
    private X12Config mapB2BProviderWriteConfigToX12Config(Config ediB2BProviderConfig) throws Exception {
        // Every key except stringSubstitutionChar must be present. Enum keys need the constant
        // name, e.g. "UTF8" not "UTF-8", and separator values keep only their first character.
        X12Config x12Config = new X12Config();
        x12Config.setCharacterEncoding(Enum.valueOf(X12CharacterEncoding.class, ((Serializable) ediB2BProviderConfig.get("characterEncoding")).toString()));
        x12Config.setStringCharacterSet(Enum.valueOf(X12CharacterRestriction.class, ((Serializable) ediB2BProviderConfig.get("stringCharacterSet")).toString()));
        if (ediB2BProviderConfig.get("stringSubstitutionChar") != null)
            x12Config.setStringSubstitutionChar(new Character(((Serializable) ediB2BProviderConfig.get("stringSubstitutionChar")).toString().charAt(0)));
        // Provider strings get the same length and character checks as the matching module
        // properties.
        x12Config.setVersionIdentifierSuffix(validateStringProperty(((Serializable) ediB2BProviderConfig.get("versionIdentifierSuffix")).toString(), 6, X12Constants.CharacterRestriction.EXTENDED, "versionIdentifierSuffix"));
        x12Config.setSendUniqueGroupNumbers(Boolean.valueOf(((Serializable) ediB2BProviderConfig.get("sendUniqueGroupNumbers")).toString()));
        x12Config.setSendUniqueTransactionNumbers(Boolean.valueOf(((Serializable) ediB2BProviderConfig.get("sendUniqueTransactionNumbers")).toString()));
        x12Config.setDataSeparator(new Character(((Serializable) ediB2BProviderConfig.get("dataSeparator")).toString().charAt(0)));
        x12Config.setComponentSeparator(new Character(((Serializable) ediB2BProviderConfig.get("componentSeparator")).toString().charAt(0)));
        x12Config.setRepetitionSeparator(new Character(((Serializable) ediB2BProviderConfig.get("repetitionSeparator")).toString().charAt(0)));
        x12Config.setSegmentTerminator(new Character(((Serializable) ediB2BProviderConfig.get("segmentTerminator")).toString().charAt(0)));
        x12Config.setLineEnding(Enum.valueOf(SegmentWhitespace.class, ((Serializable) ediB2BProviderConfig.get("lineEnding")).toString()));
        x12Config.setSendUniqueGroupNumbers(Boolean.valueOf(((Serializable) ediB2BProviderConfig.get("sendUniqueGroupNumbers")).toString()));
        x12Config.setSendUniqueTransactionNumbers(Boolean.valueOf(((Serializable) ediB2BProviderConfig.get("sendUniqueTransactionNumbers")).toString()));
        x12Config.setImplementationConventionReference(validateStringProperty(((Serializable) ediB2BProviderConfig.get("implementationConventionReference")).toString(), 35, X12Constants.CharacterRestriction.EXTENDED, "implementationConventionReference"));
        // Parsed with Integer.parseInt, so non-numeric text fails the write before any output.
        x12Config.setInitialInterchangeNumber(Integer.parseInt(((Serializable) ediB2BProviderConfig.get("initialInterchangeNumber")).toString()));
        x12Config.setInitialGroupNumber(Integer.parseInt(((Serializable) ediB2BProviderConfig.get("initialGroupNumber")).toString()));
        x12Config.setInitialSetNumber(Integer.parseInt(((Serializable) ediB2BProviderConfig.get("initialSetNumber")).toString()));
        x12Config.setAckRequested(Boolean.valueOf(((Serializable) ediB2BProviderConfig.get("ackRequested")).toString()));
        x12Config.setDefaultUsageIndicator(new Character(((Serializable) ediB2BProviderConfig.get("defaultUsageIndicator")).toString().charAt(0)));
        return x12Config;
    }

    /**
     * Construct an X12Config from this module's configuration properties
     *
     * @return X12Config
     */
    private X12Config createLocalX12Config() throws Exception {
        // Copies every module property; the four separators are converted here, so an invalid
        // separator string fails startup.
        X12Config x12Config = new X12Config();
        x12Config.setCharacterEncoding(this.characterEncoding);
        x12Config.setStringCharacterSet(this.stringCharacterSet);
        x12Config.setStringSubstitutionChar(this.stringSubstitutionChar);
        x12Config.setVersionIdentifierSuffix(this.versionIdentifierSuffix);
        x12Config.setValueLengthErrorFail(this.valueLengthErrorFail);
        x12Config.setInvalidCharacterInValueFail(this.invalidCharacterInValueFail);
        x12Config.setWrongValuesRepeatsFail(this.wrongValuesRepeatsFail);
        x12Config.setUnknownsSegmentFail(this.unknownsSegmentFail);
        x12Config.setSegmentOutOfOrderFail(this.segmentOutOfOrderFail);
        x12Config.setUnusedSegmentPresentFail(this.unusedSegmentPresentFail);
        x12Config.setWrongSegmentsRepeatsFail(this.wrongSegmentsRepeatsFail);
        x12Config.setReportSegmentErrors(this.reportSegmentErrors);
        x12Config.setRequireUniqueInterchangeNumbers(this.requireUniqueInterchangeNumbers);
        x12Config.setRequireUniqueGrouplNumbers(this.requireUniqueGroupNumbers);
        x12Config.setRequireUniqueTransactionNumbers(this.requireUniqueTransactionNumbers);
        x12Config.setAckAllSets(this.ackAllSets);
        x12Config.setGenerate999Acks(this.generate999Acks);
        x12Config.setIncludeFASchema(this.includeFASchema);
        x12Config.setDataSeparator(ParserUtils.convertToProperty("dataSeparator property", this.dataSeparator));
        x12Config.setComponentSeparator(ParserUtils.convertToProperty("componentSeparator property", this.componentSeparator));
        x12Config.setRepetitionSeparator(ParserUtils.convertToProperty("repetitionSeparator property", this.repetitionSeparator));
        x12Config.setSegmentTerminator(ParserUtils.convertToProperty("segmentTerminator property", this.segmentTerminator));
        x12Config.setLineEnding(this.lineEnding);
        x12Config.setValidateBeforeWrite(this.validateBeforeWrite);
        x12Config.setSendUniqueGroupNumbers(this.sendUniqueGroupNumbers);
        x12Config.setSendUniqueTransactionNumbers(this.sendUniqueTransactionNumbers);
        x12Config.setImplementationConventionReference(this.implementationConventionReference);
        x12Config.setInitialInterchangeNumber(this.initialInterchangeNumber);
        x12Config.setInitialGroupNumber(this.initialGroupNumber);
        x12Config.setInitialSetNumber(this.initialSetNumber);
        x12Config.setAckRequested(this.ackRequested);
        x12Config.setDefaultUsageIndicator(this.defaultUsageIndicator);
        return x12Config;
    }
    
    /**
     * This method is used to parse the EDI
     * @param parser
     * @return Data map
     */
    private Map<String, Object> parse(X12InterchangeParser parser) {
        // Scala Try.get rethrows the wrapped exception, so a parse failure propagates to read's
        // caller.
        Try<Map<String, Object>> parse = parser.parse();

        return parse.get();
    }

}

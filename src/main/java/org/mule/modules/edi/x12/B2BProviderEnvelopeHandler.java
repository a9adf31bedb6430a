/*
 * Inbound X12 envelope handling that takes its rules from a registered B2B provider instead of
 * only from module settings. handleIsa resolves the self and partner IDs from module overrides or
 * the ISA record. It fetches the interchange config by parties and version and can reject a
 * duplicate control number found in the transmission history. It returns a parser config built
 * from that config. The IDs, version and config it stores are reused by handleGs, by the group and
 * transaction uniqueness queries and by the per-message schema lookup, so handleIsa must run
 * first.
 */
package org.mule.modules.edi.x12;

import _org.mule.modules.edi.base._1._3._1.lib.BaseEdiModule;

import com.garletia.api.b2b.B2BProvider;
import com.garletia.api.b2b.B2BProviderException;
import com.garletia.api.b2b.Direction;
import com.garletia.api.b2b.config.Config;
import com.garletia.api.b2b.config.ConfigType;
import com.garletia.api.b2b.config.QueryObject;
import com.garletia.api.b2b.factory.Factory;
import com.garletia.api.b2b.transmission.TransmissionSession;
import com.garletia.api.b2b.transmission.TransmissionType;
import com.garletia.flatfile.lexical.x12.X12Constants;
import com.garletia.flatfile.schema.model.EdiSchema;
import com.garletia.flatfile.schema.model.Structure;
import com.garletia.flatfile.schema.x12.X12HandlerInterchangeError;
import com.garletia.flatfile.schema.x12.X12ParserConfig;
import com.garletia.flatfile.schema.x12.X12SchemaDefs;
import com.garletia.flatfile.schema.yaml.YamlReader;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Map;

import org.mule.api.MuleEvent;

class B2BProviderEnvelopeHandler extends DirectEnvelopeHandler {

	private final MuleEvent event;
	private final B2BProvider b2bProvider;
	private final Factory<QueryObject> queryObjectFactory;
	private final byte[] payload;
	private String interchangeControlVersionNo;
	private String groupIdSelf;
	private String interchangeIdSelf;
	private String interchangeIdQualifierSelf;
	private String groupIdPartner;
	
	private String interchangeIdPartner;
	private String interchangeIdQualifierPartner;
	/**
	 * Set by handleIsa; handleGs dereferences it without a null check.
	 */
	private Config interchangeEnvelopeB2BProviderConfig;
	
	public B2BProviderEnvelopeHandler(B2BProvider b2bProvider, 
			X12EdiModule x12EdiModule,
			MuleEvent event,
			byte[] payload) throws Exception {
		super(x12EdiModule);
		this.b2bProvider = b2bProvider;
		// The QueryObject factory is resolved once here and used for every config and transmission
		// query.
		this.queryObjectFactory = this.b2bProvider.getFactoryResolver().getFactory(QueryObject.class);
		this.event = event;
		this.payload = payload;
	}

	@Override
	public Object handleIsa(Map<String, Object> record) {
		
		// Module-configured IDs take precedence; otherwise self is the ISA receiver and partner is
		// the ISA sender.
		interchangeIdSelf = x12EdiModule.getInterchangeIdSelf() != null ? x12EdiModule.getInterchangeIdSelf() : requiredString(X12SchemaDefs.interReceiverInfoKey(), record);
		interchangeIdQualifierSelf = x12EdiModule.getInterchangeIdQualifierSelf() != null ? x12EdiModule.getInterchangeIdQualifierSelf() : requiredString(X12SchemaDefs.interReceiverQualKey(), record);
		interchangeIdPartner = x12EdiModule.getInterchangeIdPartner() !=null ? x12EdiModule.getInterchangeIdPartner() : requiredString(X12SchemaDefs.interSenderInfoKey(), record);
		interchangeIdQualifierPartner = x12EdiModule.getInterchangeIdQualifierPartner() != null ? x12EdiModule.getInterchangeIdQualifierPartner() : requiredString(X12SchemaDefs.interSenderQualKey(), record);

		// A non-null ID check error is returned as the handler result in place of a parser config.
		X12HandlerInterchangeError err = checkIds(interchangeIdQualifierPartner, interchangeIdPartner,interchangeIdQualifierSelf,interchangeIdSelf, record);
		if (err != null) {
			return err;
		}
		

		// The interchange config is keyed by receiver, sender and control version;
		// getStructureSchema later reuses these keys plus messageType.
		QueryObject configQueryObject = this.queryObjectFactory.create();
		
		configQueryObject.put("toPartyIdentifier", interchangeIdSelf);
		configQueryObject.put("fromPartyIdentifier", interchangeIdPartner);
		
		interchangeControlVersionNo = requiredString(X12SchemaDefs.interControlVersionKey(), record);
		configQueryObject.put("version", interchangeControlVersionNo);
		
		try {
			// Provider failures are rethrown unchecked, so a config lookup error stops the
			// interchange rather than being logged.
			interchangeEnvelopeB2BProviderConfig = this.b2bProvider.getConfig(ConfigType.X12, Direction.INBOUND, configQueryObject);
		} catch (B2BProviderException e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		// A null config skips this block and reaches the exception at the end, which includes the
		// lookup key.
		if (interchangeEnvelopeB2BProviderConfig != null) {
		
			// 1. Check duplicate ISA. If so, create error and audit 
			if (Boolean.valueOf((interchangeEnvelopeB2BProviderConfig.get("requireUniqueInterchangeNumbers")).toString())) {

				int controlNum = requiredInt(X12SchemaDefs.interControlNumberHeaderKey(), record);

				QueryObject transmissionQueryObject = this.queryObjectFactory.create();
				transmissionQueryObject.put("isa06", interchangeIdPartner);
				transmissionQueryObject.put("isa05", interchangeIdQualifierPartner);
				transmissionQueryObject.put("isa08", interchangeIdSelf);
				transmissionQueryObject.put("isa07", interchangeIdQualifierSelf);
				transmissionQueryObject.put("isa13", String.valueOf(controlNum));
				try {
					// Any existing inbound transmission matching ISA05–08 and ISA13 counts as a
					// duplicate. It is tracked with the error text attached, and the session is
					// stored in the "b2bTransmissionSession" flow variable.
					if (this.b2bProvider.readTransmission(Direction.INBOUND, TransmissionType.X12, transmissionQueryObject) != null) {
						X12HandlerInterchangeError x12HandlerInterchangeError = createDuplicateX12HandlerInterchangeError(controlNum);
						TransmissionSession transmissionSession = x12EdiModule.getTransmissionSupport().trackInboundTransmission(event, payload, putError(record, x12HandlerInterchangeError.text()), TransmissionType.X12);
						this.event.setFlowVariable("b2bTransmissionSession", transmissionSession);
						return x12HandlerInterchangeError;
					}
				} catch (B2BProviderException e) {
					//  Just log it. 
					logger.error(e.getMessage(), e);
				}
				
			}
			
			// Flags are read through toString() and Boolean.valueOf, so only a value whose text is
			// "true" in any case enables them.
			requireUniqueTransactionNumbers = Boolean.valueOf((interchangeEnvelopeB2BProviderConfig.get("requireUniqueTransactionNumbers")).toString());
			boolean requireUniqueGroupNumbers = Boolean.valueOf((interchangeEnvelopeB2BProviderConfig.get("requireUniqueGroupNumbers")).toString());
			// When group numbers need not be unique, groupCache is replaced with a new empty set.
			if (!requireUniqueGroupNumbers) {
				this.groupCache = new HashSet<String>();
			}
			return createX12ParserConfig(interchangeEnvelopeB2BProviderConfig);
		}
		
		throw new RuntimeException("Queried registered B2B Provider for X12 read config but none was found. Check your configuration. Lookup key used was: "+configQueryObject.toString());

	}
	
	@Override
	public Object handleGs(Map<String,Object> record) {
		
		// The flags are re-read from the interchange config on every GS, so they always follow the
		// config chosen at ISA.
		requireUniqueTransactionNumbers = Boolean.valueOf((interchangeEnvelopeB2BProviderConfig.get("requireUniqueTransactionNumbers")).toString());
		boolean requireUniqueGroupNumbers = Boolean.valueOf((interchangeEnvelopeB2BProviderConfig.get("requireUniqueGroupNumbers")).toString());
		// An error from the base GS handling wins; otherwise a fresh parser config is built from
		// the same interchange config.
		final Object err = doHandleGs(requireUniqueGroupNumbers,record);
		if (err != null) {
			return err;
		} else {
			return createX12ParserConfig(interchangeEnvelopeB2BProviderConfig);
		}
	}
	
	/**
	 * Looks for an earlier inbound transmission with the same GS02, GS03 and GS06 under this
	 * interchange's sender and receiver. No match means unique, and a provider error is logged and
	 * also treated as unique.
	 */
	@Override
	protected boolean isUniqueGroupNumber(String contextToken, String groupSenderCode, String groupReceiverCode,
			int controlNum, Map<String, Object> record) {
		QueryObject transmissionQueryObject = this.queryObjectFactory.create();
		transmissionQueryObject.put("gs02", groupSenderCode);
		transmissionQueryObject.put("isa06", interchangeIdPartner);
		transmissionQueryObject.put("isa05", interchangeIdQualifierPartner);
		transmissionQueryObject.put("gs03", groupReceiverCode);
		transmissionQueryObject.put("isa08", interchangeIdSelf);
		transmissionQueryObject.put("isa07", interchangeIdQualifierSelf);
		transmissionQueryObject.put("gs06", String.valueOf(controlNum));
		try {
			if (this.b2bProvider.readTransmission(Direction.INBOUND, TransmissionType.X12, transmissionQueryObject) == null) {
				return true;
			}
		} catch (B2BProviderException e) {
			//  Just log it. 
			logger.error(e.getMessage(), e);
			return true;
		}
		
		return false;
	}

	

	

	/**
	 * Same check as for groups but keyed on ST02. The control number is already a string and is
	 * stored as given.
	 */
	protected boolean isUniqueTransactionNumber(final String contextToken, final String senderCode, final String receiverCode, final String controlNum)
	{

		QueryObject transmissionQueryObject = this.queryObjectFactory.create();
		transmissionQueryObject.put("gs02", senderCode);
		transmissionQueryObject.put("isa06", interchangeIdPartner);
		transmissionQueryObject.put("isa05", interchangeIdQualifierPartner);
		transmissionQueryObject.put("gs03", receiverCode);
		transmissionQueryObject.put("isa08", interchangeIdSelf);
		transmissionQueryObject.put("isa07", interchangeIdQualifierSelf);
		transmissionQueryObject.put("st02", controlNum);
		try {
			if (this.b2bProvider.readTransmission(Direction.INBOUND, TransmissionType.X12, transmissionQueryObject) == null) {
				return true;
			}
		} catch (B2BProviderException e) {
			//  Just log it. 
			logger.error(e.getMessage(), e);
			return true;
		}
		
		return false;
		
	}
	
	@Override
	protected Structure getStructureSchema(String groupVersion,
			String transactionSetId) {
		QueryObject configQueryObject = this.queryObjectFactory.create();
		
		configQueryObject.put("toPartyIdentifier", interchangeIdSelf);
		configQueryObject.put("fromPartyIdentifier", interchangeIdPartner);
		configQueryObject.put("version", interchangeControlVersionNo);
		configQueryObject.put("messageType", transactionSetId);
		
		Config transactionSetB2BProviderConfig;
		try {
			transactionSetB2BProviderConfig = this.b2bProvider.getConfig(ConfigType.X12, Direction.INBOUND, configQueryObject);
			
			
		} catch (B2BProviderException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		
		// A per-message config with a "schema" entry overrides the module schema: its text is
		// parsed as YAML and the structure named by the transaction set ID is taken. Otherwise the
		// base lookup is used.
		if (transactionSetB2BProviderConfig != null && transactionSetB2BProviderConfig.get("schema") != null) {
			YamlReader yamlrdr = new YamlReader();
	        EdiSchema schema = yamlrdr.loadYaml(new StringReader((transactionSetB2BProviderConfig.get("schema")).toString()), BaseEdiModule.CURRENT_DIR_LIST);
            return schema.structures().apply(transactionSetId);
		} else {
			return super.getStructureSchema(groupVersion,transactionSetId);
		}
	}
	
	
	/**
	 * Maps the provider config onto the parser settings. Each boolean key is parsed from its text.
	 * SNIP validation is on whenever "snipValidationType" is present, and the HIPAA variant only
	 * when it equals TYPE2_HIPAA's string form. "stringCharacterSet" must exactly name a
	 * CharacterRestriction constant, or Enum.valueOf throws IllegalArgumentException.
	 */
	private X12ParserConfig createX12ParserConfig(Config b2bProviderConfig) {

		Object type = b2bProviderConfig.get("snipValidationType");

		return new X12ParserConfig(
				Boolean.valueOf((b2bProviderConfig.get("valueLengthErrorFail")).toString()), 
				Boolean.valueOf((b2bProviderConfig.get("invalidCharacterInValueFail")).toString()), 
				Boolean.valueOf((b2bProviderConfig.get("wrongValuesRepeatsFail")).toString()), 
				Boolean.valueOf((b2bProviderConfig.get("unknownsSegmentFail")).toString()), 
				Boolean.valueOf((b2bProviderConfig.get("segmentOutOfOrderFail")).toString()), 
				Boolean.valueOf((b2bProviderConfig.get("unusedSegmentPresentFail")).toString()), 
				Boolean.valueOf((b2bProviderConfig.get("wrongSegmentsRepeatsFail")).toString()), 
				type != null,
				X12EdiModule.SnipType.TYPE2_HIPAA.toString().equals(type),
				this.x12EdiModule.getReportSegmentErrors(),
				false,
				Boolean.valueOf((b2bProviderConfig.get("generate999Acks")).toString()),
				-1,
				Enum.valueOf(X12Constants.CharacterRestriction.class,(b2bProviderConfig.get("stringCharacterSet")).toString()));
	}
	
}

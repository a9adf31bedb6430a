/*
 * Validates the envelope of an incoming X12 interchange at each ISA, GS and ST header, returning
 * either an error object or what the parser needs next. handleIsa builds a context token from the
 * four interchange ids, checks those ids and the interchange number, and returns an
 * X12ParserConfig. doHandleGs checks the group and remembers the sender, receiver, version and
 * functional codes. handleSt uses those remembered values to check the set number and look up its
 * Structure. Because the fields carry state from ISA to GS to ST, the calls must come in that
 * nesting order. Group and set numbers are checked either through the module's global identifier
 * cache or in HashSets rebuilt at each ISA or GS.
 */
package org.mule.modules.edi.x12;

import _org.mule.modules.edi.base._1._3._1.lib.BaseEnvelopeHandler;

import com.garletia.flatfile.schema.model.Structure;
import com.garletia.flatfile.schema.x12.X12Acknowledgment;
import com.garletia.flatfile.schema.x12.X12EnvelopeHandler;
import com.garletia.flatfile.schema.x12.X12HandlerGroupError;
import com.garletia.flatfile.schema.x12.X12HandlerInterchangeError;
import com.garletia.flatfile.schema.x12.X12HandlerTransactionError;
import com.garletia.flatfile.schema.x12.X12ParserConfig;
import com.garletia.flatfile.schema.x12.X12SchemaDefs;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DirectEnvelopeHandler extends BaseEnvelopeHandler implements X12EnvelopeHandler {
	protected static final Logger logger = LoggerFactory.getLogger(DirectEnvelopeHandler.class);
	
    /**
     * Source of every configuration value read here, and owner of the global identifier cache,
     * whose cacheIdentifier returns false for an identifier it has already seen.
     */
    protected X12EdiModule x12EdiModule;
    /**
     * Assigned only in handleIsa when group numbers are not globally unique; doHandleGs reads it
     * only in that same case, so it is null otherwise.
     */
    protected Set<String> groupCache; // per-interchange group numbers when not checked globally
    protected Set<String> setCache; // per-group set numbers when not checked globally

    /**
     * Prefix for every uniqueness key, so equal control numbers from different sender/receiver
     * pairs never collide; for example, ids ZZ, A, ZZ, B give "ZZAZZB".
     */
    protected String contextToken;
    /**
     * This field and the next three are overwritten by each GS and read by handleSt, so they
     * always describe the most recent group.
     */
    protected String senderCode;
    protected String receiverCode;
    protected String versionCode;
    protected String functionalCode;
    
    // copied out of the module
    protected boolean requireUniqueTransactionNumbers; 
    
    /**
     * Constructor. Only functional requirement is to allow reference to configured module object
     * @param x12EdiModule configuration object
     */
    public DirectEnvelopeHandler(X12EdiModule x12EdiModule) throws Exception {
    	this.x12EdiModule = x12EdiModule;
    	// Read once at construction; doHandleGs and handleSt both use this copy, so creating
    	// setCache and using it stay consistent even if the module setting changes later.
    	requireUniqueTransactionNumbers = x12EdiModule.isRequireUniqueTransactionNumbers();
    }

	/**
     * Verifies that received envelope identifiers match our configuration
     * @param sendQual interchange sender qualifier
     * @param sendId interchange sender identifier
     * @param rcvrQual interchange receiver qualifier
     * @param rcvrId interchange receiver identifier
     * @return error if one of the ids don't match
     */
    protected X12HandlerInterchangeError checkIds( String sendQual, String sendId, String rcvrQual, String rcvrId, Map<String, Object> interchange ) {
    	// Checks run in order and only the first mismatch is reported; what counts as a match is
    	// decided by verifySetting.
    	if ( !verifySetting(sendQual, X12SchemaDefs.interSenderQualKey(), interchange) )
    		return new X12HandlerInterchangeError(X12Acknowledgment.InterchangeSenderIdQual(), 
    								"Interchange sender qualifier does not match configuration");

    	if ( !verifySetting(sendId, X12SchemaDefs.interSenderInfoKey(), interchange) )
    		return new X12HandlerInterchangeError(X12Acknowledgment.InterchangeSenderId(), 
    								"Interchange sender id does not match configuration");

    	if ( !verifySetting(rcvrQual, X12SchemaDefs.interReceiverQualKey(), interchange) )
    		return new X12HandlerInterchangeError(X12Acknowledgment.InterchangeReceiverIdQual(), 
    								"Interchange receiver qualifier does not match configuration");

    	if ( !verifySetting(rcvrId, X12SchemaDefs.interReceiverInfoKey(), interchange) )
    		return new X12HandlerInterchangeError(X12Acknowledgment.InterchangeReceiverId(), 
    								"Interchange receiver id does not match configuration");
    	
    	// Null means all four ids matched, and handleIsa treats it as success.
    	return null;		
    }
    
    /**
     * Returns an X12HandlerInterchangeError to reject the interchange or an X12ParserConfig to
     * continue; contextToken is assigned first, even when the interchange is then rejected.
     */
    @Override
    public Object handleIsa(Map<String, Object> interchange) {
        
    	// set "outer" parameters of this instance
    	contextToken = requiredString(X12SchemaDefs.interSenderQualKey(), interchange) + 
                       requiredString(X12SchemaDefs.interSenderInfoKey(), interchange) + 
		               requiredString(X12SchemaDefs.interReceiverQualKey(), interchange) + 
		               requiredString(X12SchemaDefs.interReceiverInfoKey(), interchange);
    	
    	// check ids against the module configuration
        X12HandlerInterchangeError error = checkIds(x12EdiModule.getInterchangeIdQualifierPartner(), 
    			x12EdiModule.getInterchangeIdPartner(), 
    			x12EdiModule.getInterchangeIdQualifierSelf(), 
    			x12EdiModule.getInterchangeIdSelf(), 
    			interchange);
    	
        // The partner settings are checked as sender and the self settings as receiver, so an
        // interchange addressed the other way round fails.
        if ( error != null ) {
        	return error;
        } 
        
        // verify uniqueness of interchange number
        int controlNum = requiredInt(X12SchemaDefs.interControlNumberHeaderKey(), interchange);
        // The && skips the cache entirely when uniqueness is off; otherwise token "ZZAZZB" with
        // control number 42 is cached as "ZZAZZB42", and a false return means a repeat.
        if ( x12EdiModule.isRequireUniqueInterchangeNumbers() && !x12EdiModule.cacheIdentifier(contextToken + controlNum) )
        	return createDuplicateX12HandlerInterchangeError(controlNum);
        
        // without global uniqueness, group numbers are checked within this interchange only
        if ( !x12EdiModule.isRequireUniqueGroupNumbers() ) {
        	// Fresh for each interchange, so group numbers may repeat across interchanges; it must
        	// exist before doHandleGs runs with useCache false.
        	groupCache =  new HashSet<String>();
        }
        
    	// Arguments are positional; the SNIP type yields two flags, one set for any non-null type
    	// and one only for TYPE2_HIPAA.
    	return new X12ParserConfig(x12EdiModule.getValueLengthErrorFail(),
    			x12EdiModule.getInvalidCharacterInValueFail(),
    			x12EdiModule.getWrongValuesRepeatsFail(),
    			x12EdiModule.getUnknownsSegmentFail(), 
    			x12EdiModule.getSegmentOutOfOrderFail(),
    			x12EdiModule.getUnusedSegmentPresentFail(),
    			x12EdiModule.getWrongSegmentsRepeatsFail(),
    			x12EdiModule.getSnipValidationType() != null,
    			x12EdiModule.getSnipValidationType() == X12EdiModule.SnipType.TYPE2_HIPAA, 
    			x12EdiModule.getReportSegmentErrors(),
    			x12EdiModule.isAckAllSets(),
    			x12EdiModule.isGenerate999Acks(),
    			-1, x12EdiModule.getStringCharacterSet().characterRestriction);
    }

    @Override
    public Object handleGs(Map<String, Object> group) {
    	// The same module flag decided in handleIsa whether groupCache was created, so the two
    	// always agree.
    	return doHandleGs(x12EdiModule.isRequireUniqueGroupNumbers(), group);
    }
    
    /**
     * Returns null when the group is accepted; the checks stop at the first failure, so sender and
     * receiver codes may already be updated when a later check rejects the group.
     */
    protected Object doHandleGs(boolean useCache, Map<String, Object> group) {
    	// verify what you can about the identifier in group
        if ( !verifySetting(x12EdiModule.getGroupIdPartner(), X12SchemaDefs.groupApplicationSenderKey(), group)
    			|| !verifySetting(x12EdiModule.getGroupIdSelf(), X12SchemaDefs.groupApplicationReceiverKey(), group)) {
    		return new X12HandlerGroupError(X12Acknowledgment.NotSupportedGroup(), 
    				"Group application sender/receiver information does not match configuration");
    	}
        
        // verify uniqueness of the group number (globally if cache indicated, else within the interchange)
        int controlNum = requiredInt(X12SchemaDefs.groupControlNumberHeaderKey(), group);
    	senderCode = requiredString(X12SchemaDefs.groupApplicationSenderKey(), group);
    	receiverCode = requiredString(X12SchemaDefs.groupApplicationReceiverKey(), group);
        if ( useCache ) {
        	// Group keys pass ":" as separator while set keys pass "$"; both go into the same
        	// module cache.
        	if ( !isUniqueGroupNumber(contextToken, senderCode, receiverCode, controlNum, group) ) {
        		return new X12HandlerGroupError(X12Acknowledgment.GroupControlNumberError(), 
        				"Duplicate group control number " + controlNum);
        	}
        } else {
        	// HashSet.add returns false when the key is already present, which means a duplicate
        	// within this interchange.
        	if ( !groupCache.add(createIdentifier(contextToken, senderCode, receiverCode, controlNum, ":")) ) {
        		return new X12HandlerGroupError(X12Acknowledgment.GroupControlNumberError(), 
        				"Duplicate group control number " + controlNum);
        	}
        }

        // verify agency and keep version code for the incoming sets
    	String agency = requiredString(X12SchemaDefs.groupResponsibleAgencyKey(), group);
        // Only responsible agency code X is accepted.
        if ( !"X".equals(agency) )
        	return new X12HandlerGroupError(X12Acknowledgment.NotSupportedGroupVersion(), 
        									"Group responsible agency code must be 'X' (found " + agency + ")");

        String code = requiredString(X12SchemaDefs.groupVersionReleaseIndustryKey(), group);
        // Requiring at least 6 characters keeps versionCode.substring(0,6) in handleSt from
        // throwing.
        if ( code.length() < 6 )
        	return new X12HandlerGroupError(X12Acknowledgment.NotSupportedGroupVersion(),
        			"Group version / release / industry identifier code less than 6 characters: '" + code + "'");

        // Assigned only after both checks pass, so a rejected group leaves the previous version
        // code in place.
        versionCode = code;
        
        functionalCode = requiredString(X12SchemaDefs.groupFunctionalIdentifierKey(), group);
        
        // without global uniqueness, set numbers are checked within this group only
        if ( !requireUniqueTransactionNumbers ) {
        	// Fresh for each group, so set numbers may repeat across groups.
        	setCache =  new HashSet<String>();
        }
        
        return null;
    }
    
    /**
     * @return error with the right code for duplicate interchange problems
     */
    protected X12HandlerInterchangeError createDuplicateX12HandlerInterchangeError(int controlNum) {
    	return new X12HandlerInterchangeError(X12Acknowledgment.InterchangeDuplicateNumber(), 
                                              "Duplicate interchange control number " + controlNum);
    }


    protected boolean isUniqueGroupNumber(String contextToken, String senderCode, String receiverCode, int controlNum, Map<String,Object> groupMap) {
        // A false return from the global cache means this group key was seen before.
        if ( !x12EdiModule.cacheIdentifier(createIdentifier(contextToken, senderCode, receiverCode, controlNum, ":")) ) {
        	return false;
        } 
        
        return true;
	}

	/**
     * @param versionCode version code from the group
     * @param messageName schema name describing needed Structure
     */
    protected Structure getStructureSchema( String versionCode, String messageName ) {
    	// Any exception from this lookup is turned by handleSt into a NotSupportedTransaction
    	// error.
    	return x12EdiModule.getStructureSchema(versionCode, messageName);
    }
    
    /**
     * Depends on contextToken, the group codes and setCache left by the preceding ISA and GS; the
     * set number is kept as a String, not an int.
     */
    @Override
    public Object handleSt(Map<String, Object> transactionSet) {
        // just pull ST fields, get cached pieces from Gs
        String controlNum = requiredString(X12SchemaDefs.setControlNumberHeaderKey(), transactionSet);
        if ( requireUniqueTransactionNumbers ) {
        	if ( !isUniqueTransactionNumber(contextToken, senderCode, receiverCode, controlNum) ) {
        		return new X12HandlerTransactionError(X12Acknowledgment.BadTransactionSetControl(), "Duplicate transaction set control number " + controlNum);
        	}
        } else {
        	// Duplicate check within the current group only.
        	if ( !setCache.add(createIdentifier(contextToken, senderCode, receiverCode, controlNum, "$")) ) {
        		return new X12HandlerTransactionError(X12Acknowledgment.BadTransactionSetControl(),"Duplicate transaction set control number " + controlNum);
        	}
        }
        
    	String setId = requiredString(X12SchemaDefs.setIdentifierCodeKey(), transactionSet);

    	Structure structure;
    	try {
    		// Plain X12 schemas use only the first 6 characters of the version code
    		String version = (x12EdiModule.useHipaaSchemas() ? versionCode : versionCode.substring(0,6));  
    		// For example, "005010X222A1" becomes "005010" for plain schemas, while HIPAA schemas
    		// get the full code.
    		structure = getStructureSchema( version, setId);
    	} catch (  Exception e ) {
    		return new X12HandlerTransactionError(X12Acknowledgment.NotSupportedTransaction(), "Transaction not defined in schema");
    	}

    	// The GS functional code must equal the group recorded in the schema for this set id.
    	if ( !functionalCode.equals(structure.group().get()) ) {
    		return new X12HandlerTransactionError(X12Acknowledgment.SetNotInGroup(), "Functional code " + functionalCode + " doesn't match schema");
    	}

    	// The Structure tells the parser how to read the transaction set.
    	return structure;
    }
    
    protected boolean isUniqueTransactionNumber(String contextToken, String senderCode, String receiverCode, String transactionNum) {
        // Set counterpart of isUniqueGroupNumber, using "$" as separator; false means already
        // cached.
        if ( !x12EdiModule.cacheIdentifier(createIdentifier(contextToken, senderCode, receiverCode, transactionNum, "$")) ) {
        	return false;
        } 
        
        return true;
	}
}

/*
 * Turns an x12-edi config XML element into a Spring bean definition for the module's injection
 * adapter. parse first reads the config name. It then collects the nested schema entries as a list
 * of strings and maps each listed attribute onto the property with the identical name. Last, it
 * attaches init and destroy methods from the adapter class and marks the definition as
 * non-recursive. Building the definition goes through getBeanDefinitionBuilder, which turns a
 * class-loading failure into a parsing error that names the running Mule version.
 */
package org.mule.modules.edi.x12.config;

import org.mule.config.MuleManifest;
import org.mule.modules.edi.x12.adapters.X12EdiModuleInjectionAdapter;
import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.beans.factory.parsing.Location;
import org.springframework.beans.factory.parsing.Problem;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Definition parser used to handle namespace &lt;x12-edi:config ... /&gt;.
 * 
 */

public class X12EdiModuleConfigDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    /**
     * Static so every parser instance logs through one logger; used only on the failure path of
     * getBeanDefinitionBuilder.
     */
    private static Logger logger = LoggerFactory.getLogger(X12EdiModuleConfigDefinitionParser.class);

	public BeanDefinition parse(Element element, ParserContext parserContext) {
		parseConfigName(element);
		BeanDefinitionBuilder builder = getBeanDefinitionBuilder(parserContext);
		// Singleton scope means Spring creates one shared adapter instance for each config
		// definition.
		builder.setScope(BeanDefinition.SCOPE_SINGLETON);

		// Reads the schemas list with schema items, turning each item into a String through the
		// delegate below.
		parseListAndSetProperty(element, builder, "schemas", "schemas", "schema", new ParseDelegate<String>() {
			
			public String parse(Element element) {
				// getTextContent returns all text of the item and its descendants without
				// trimming, so surrounding whitespace in the XML stays in the path string.
				return element.getTextContent();
			}
		});

		// Each call passes the same name as the XML attribute and the bean property, so renaming a
		// property on the adapter means changing both arguments.
		parseProperty(builder, element, "useB2BProvider", "useB2BProvider");
		parseProperty(builder, element, "interchangeIdQualifierSelf", "interchangeIdQualifierSelf");
		parseProperty(builder, element, "interchangeIdSelf", "interchangeIdSelf");
		parseProperty(builder, element, "groupIdSelf", "groupIdSelf");
		parseProperty(builder, element, "interchangeIdQualifierPartner", "interchangeIdQualifierPartner");
		parseProperty(builder, element, "interchangeIdPartner", "interchangeIdPartner");
		parseProperty(builder, element, "groupIdPartner", "groupIdPartner");
		parseProperty(builder, element, "characterEncoding", "characterEncoding");
		parseProperty(builder, element, "stringCharacterSet", "stringCharacterSet");
		parseProperty(builder, element, "stringSubstitutionChar", "stringSubstitutionChar");
		parseProperty(builder, element, "versionIdentifierSuffix", "versionIdentifierSuffix");
		parseProperty(builder, element, "snipValidationType", "snipValidationType");
		parseProperty(builder, element, "valueLengthErrorFail", "valueLengthErrorFail");
		parseProperty(builder, element, "invalidCharacterInValueFail", "invalidCharacterInValueFail");
		parseProperty(builder, element, "wrongValuesRepeatsFail", "wrongValuesRepeatsFail");
		parseProperty(builder, element, "unknownsSegmentFail", "unknownsSegmentFail");
		parseProperty(builder, element, "segmentOutOfOrderFail", "segmentOutOfOrderFail");
		parseProperty(builder, element, "unusedSegmentPresentFail", "unusedSegmentPresentFail");
		parseProperty(builder, element, "wrongSegmentsRepeatsFail", "wrongSegmentsRepeatsFail");
		parseProperty(builder, element, "reportSegmentErrors", "reportSegmentErrors");
		parseProperty(builder, element, "requireUniqueInterchangeNumbers", "requireUniqueInterchangeNumbers");
		parseProperty(builder, element, "requireUniqueGroupNumbers", "requireUniqueGroupNumbers");
		parseProperty(builder, element, "requireUniqueTransactionNumbers", "requireUniqueTransactionNumbers");
		parseProperty(builder, element, "ackAllSets", "ackAllSets");
		parseProperty(builder, element, "generate999Acks", "generate999Acks");
		parseProperty(builder, element, "includeFASchema", "includeFASchema");
		parseProperty(builder, element, "dataSeparator", "dataSeparator");
		parseProperty(builder, element, "componentSeparator", "componentSeparator");
		parseProperty(builder, element, "repetitionSeparator", "repetitionSeparator");
		parseProperty(builder, element, "segmentTerminator", "segmentTerminator");
		parseProperty(builder, element, "validateBeforeWrite", "validateBeforeWrite");
		parseProperty(builder, element, "lineEnding", "lineEnding");
		parseProperty(builder, element, "sendUniqueGroupNumbers", "sendUniqueGroupNumbers");
		parseProperty(builder, element, "sendUniqueTransactionNumbers", "sendUniqueTransactionNumbers");
		parseProperty(builder, element, "implementationConventionReference", "implementationConventionReference");
		parseProperty(builder, element, "initialInterchangeNumber", "initialInterchangeNumber");
		parseProperty(builder, element, "initialGroupNumber", "initialGroupNumber");
		parseProperty(builder, element, "initialSetNumber", "initialSetNumber");
		parseProperty(builder, element, "ackRequested", "ackRequested");
		parseProperty(builder, element, "defaultUsageIndicator", "defaultUsageIndicator");

		// Init and destroy methods are looked up on the same adapter class the builder was created
		// for.
		setInitMethodIfNeeded(builder, X12EdiModuleInjectionAdapter.class);
		setDestroyMethodIfNeeded(builder, X12EdiModuleInjectionAdapter.class);
		BeanDefinition beanDefinition = builder.getBeanDefinition();
		// The definition is completed here and returned as the result of parsing this element.
		setNoRecurseOnDefinition(beanDefinition);

		return beanDefinition;
	}
	
	/**
	 * NoClassDefFoundError means the adapter class or something it depends on cannot be loaded in
	 * the running Mule. It is reported as a BeanDefinitionParsingException located at the config
	 * resource, so startup fails with a readable message.
	 */
	private BeanDefinitionBuilder getBeanDefinitionBuilder(ParserContext parserContext) {
		try {
            return BeanDefinitionBuilder.rootBeanDefinition(X12EdiModuleInjectionAdapter.class.getName());
        } catch (NoClassDefFoundError e) {
            // Starts empty so the message can still be built if the manifest read fails; in that
            // case the message simply ends with "mule ".
            String muleVersion = "";
            try {
            	// get mule version
            	muleVersion = MuleManifest.getProductVersion();
            } catch(Exception ex) {
            	logger.error("Problem while reading mule version");
            }
            logger.error("Cannot launch the mule app, the configuration [" +  "config" + "] within the connector [" + "x12-edi" + "] is not supported in mule " + muleVersion);
            // The original NoClassDefFoundError is kept as the Problem's root cause, so the
            // missing class stays visible in the stack trace.
            throw new BeanDefinitionParsingException(new Problem("Cannot launch the mule app, the configuration [" +  "config" + "] within the connector [" + "x12-edi" + "] is not supported in mule " + muleVersion,
                                                                 new Location(parserContext.getReaderContext().getResource()), null, e));
        }
    }
}

/*
 * Turns the module's XML config element into a Spring bean definition. parse builds a singleton
 * definition for the config adapter, fills a nested Config definition from the element's
 * attributes and its schema children, and attaches it as the adapter's "config" property.
 * getBeanDefinitionBuilder creates the adapter definition and turns a class-loading failure into a
 * parsing error that names the running Mule version.
 */
package org.mule.modules.edi.hl7.generated.config;

import org.mule.config.MuleManifest;
import org.mule.modules.edi.hl7.Config;
import org.mule.modules.edi.hl7.generated.adapters.HL7EdiModuleConfigBasicAdapter;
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

public class HL7EdiModuleConfigConfigDefinitionParser
    extends AbstractDevkitBasedDefinitionParser
{

    private static Logger logger = LoggerFactory.getLogger(HL7EdiModuleConfigConfigDefinitionParser.class);

    @Override
    public String moduleName() {
        return "HL7 EDI";
    }

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        parseConfigName(element);
        BeanDefinitionBuilder builder = getBeanDefinitionBuilder(parserContext);
        // With singleton scope, one adapter instance is created per parsed config element and
        // shared by everything that references that bean.
        builder.setScope("singleton");
        // The inherited helpers register the lifecycle callbacks against the adapter class and
        // decide whether each one is needed.
        setInitMethodIfNeeded(builder, HL7EdiModuleConfigBasicAdapter.class);
        setDestroyMethodIfNeeded(builder, HL7EdiModuleConfigBasicAdapter.class);
        // Config gets its own definition. Each parseProperty call below maps an XML attribute to
        // the Config property of the same name, so renaming only one side breaks the mapping.
        BeanDefinitionBuilder basicConfigBuilder = BeanDefinitionBuilder.rootBeanDefinition(Config.class.getName());
        parseProperty(basicConfigBuilder, element, "appNamespaceIdSelf", "appNamespaceIdSelf");
        parseProperty(basicConfigBuilder, element, "appUniversalIdSelf", "appUniversalIdSelf");
        parseProperty(basicConfigBuilder, element, "appUniversalIdTypeSelf", "appUniversalIdTypeSelf");
        parseProperty(basicConfigBuilder, element, "appNamespaceIdPartner", "appNamespaceIdPartner");
        parseProperty(basicConfigBuilder, element, "appUniversalIdPartner", "appUniversalIdPartner");
        parseProperty(basicConfigBuilder, element, "appUniversalIdTypePartner", "appUniversalIdTypePartner");
        parseProperty(basicConfigBuilder, element, "validateHL7Version", "validateHL7Version");
        parseProperty(basicConfigBuilder, element, "eventMessageMap", "eventMessageMap");
        parseProperty(basicConfigBuilder, element, "processingId", "processingId");
        parseProperty(basicConfigBuilder, element, "genericExtensionPattern", "genericExtensionPattern");
        parseProperty(basicConfigBuilder, element, "missingRequiredValueFail", "missingRequiredValueFail");
        parseProperty(basicConfigBuilder, element, "valueLengthErrorFail", "valueLengthErrorFail");
        parseProperty(basicConfigBuilder, element, "invalidCharacterInValueFail", "invalidCharacterInValueFail");
        parseProperty(basicConfigBuilder, element, "wrongValuesRepeatsFail", "wrongValuesRepeatsFail");
        parseProperty(basicConfigBuilder, element, "unknownSegmentFail", "unknownSegmentFail");
        parseProperty(basicConfigBuilder, element, "segmentOutOfOrderFail", "segmentOutOfOrderFail");
        parseProperty(basicConfigBuilder, element, "unusedSegmentPresentFail", "unusedSegmentPresentFail");
        parseProperty(basicConfigBuilder, element, "wrongSegmentsRepeatsFail", "wrongSegmentsRepeatsFail");
        parseProperty(basicConfigBuilder, element, "fieldSeparator", "fieldSeparator");
        parseProperty(basicConfigBuilder, element, "componentSeparator", "componentSeparator");
        parseProperty(basicConfigBuilder, element, "subcompSeparator", "subcompSeparator");
        parseProperty(basicConfigBuilder, element, "repetitionSeparator", "repetitionSeparator");
        parseProperty(basicConfigBuilder, element, "escapeCharacter", "escapeCharacter");
        parseProperty(basicConfigBuilder, element, "characterEncoding", "characterEncoding");
        // Child schema elements become a list of strings. getTextContent returns each element's
        // full text untrimmed, so any surrounding whitespace stays in the value.
        parseListAndSetProperty(element, basicConfigBuilder, "schemas", "schemas", "schema", new AbstractDevkitBasedDefinitionParser.ParseDelegate<String>() {


            public String parse(Element element) {
                return element.getTextContent();
            }

        }
        );
        // Passing the definition itself rather than a reference makes Config an inner bean, built
        // for and injected into this adapter only.
        builder.addPropertyValue("config", basicConfigBuilder.getBeanDefinition());
        BeanDefinition definition = builder.getBeanDefinition();
        setNoRecurseOnDefinition(definition);
        return definition;
    }

    /**
     * Evaluating the adapter class literal loads the class, so a runtime that lacks classes it
     * needs fails here with NoClassDefFoundError.
     */
    private BeanDefinitionBuilder getBeanDefinitionBuilder(ParserContext parserContext) {
        try {
            return BeanDefinitionBuilder.rootBeanDefinition(HL7EdiModuleConfigBasicAdapter.class.getName());
        } catch (java.lang.NoClassDefFoundError noClassDefFoundError) {
            String muleVersion = "";
            // A failed version lookup is only logged, and the parse still fails with the same
            // message.
            try {
                muleVersion = MuleManifest.getProductVersion();
            } catch (Exception ex) {
                logger.error("Problem while reading mule version");
            }
            logger.error(("Cannot launch the mule app, the configuration [config] within the connector [hl7-edi] "+"is not supported in mule ")+ muleVersion);
            // The problem records the location of the config resource and keeps the original error
            // as its cause.
            throw new BeanDefinitionParsingException(new Problem(("Cannot launch the mule app, the configuration [config] within the connector [hl7-edi] "+"is not supported in mule ")+ muleVersion, new Location(parserContext.getReaderContext().getResource()), null, noClassDefFoundError));
        }
    }

}

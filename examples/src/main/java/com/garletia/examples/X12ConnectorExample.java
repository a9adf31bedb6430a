/*
 * Runs the X12 EDI module as a host would, twice over one shared Mule context. First it builds the
 * module from a config XML element through Spring's bean parsing, reads an interchange file with
 * no Mule event, writes the result back and prints the metadata keys and the metadata of the first
 * key. Then it registers an in-memory B2B provider under "b2bProvider" with one settings object
 * for both directions, builds and starts a second module from the same XML with the provider
 * switched on, and repeats the read and write with an event carrying the file name.
 */
package com.garletia.examples;

import com.garletia.api.b2b.Direction;
import com.garletia.api.b2b.InMemoryB2BProvider;
import com.garletia.api.b2b.config.Config;
import com.garletia.api.b2b.config.ConfigType;
import com.garletia.flatfile.schema.SchemaJavaValues;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mule.api.transport.OutputHandler;
import org.mule.common.metadata.MetaDataKey;
import org.mule.config.DefaultMuleContext;
import org.mule.config.DefaultMuleEvent;
import org.mule.config.DefaultMuleMessage;
import org.mule.modules.edi.x12.X12EdiMetaData;
import org.mule.modules.edi.x12.X12EdiModule;
import org.mule.modules.edi.x12.config.X12EdiModuleConfigDefinitionParser;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.springframework.core.io.FileSystemResource;
import org.w3c.dom.Element;

/**
 * The host's part for the X12 connector: builds the module from an &lt;x12-edi:config&gt; element,
 * starts it, reads an interchange, writes it back and shows the metadata; then does the same through
 * the partner service, with the in-memory provider answering the settings of a properties file.
 * Arguments: config XML, interchange, partner settings.
 */
public class X12ConnectorExample {

    public static void main(String[] args) throws Exception {
        DefaultMuleContext context = new DefaultMuleContext();
        // The arguments are the config XML path, the interchange path and the partner settings
        // path; a missing third argument fails only after the first half has run.
        X12EdiModule module = fromConfig(args[0], context);
        module.onStart();
        Map<String, Object> data;
        try (InputStream in = new FileInputStream(args[1])) {
            data = module.read(in, null);
        }
        System.out.println("Read: " + data);
        // The read map holds the generated functional acknowledgments under the key that
        // SchemaJavaValues names.
        System.out.println("Generated acknowledgments: " + data.get(SchemaJavaValues.functionalAcksGenerated()));
        System.out.println("Written:\n" + write(module, data, null));

        X12EdiMetaData metaData = new X12EdiMetaData();
        metaData.setModule(module);
        List<MetaDataKey> keys = metaData.getMetaDataKeys();
        System.out.println("Metadata keys: " + keys);
        // This throws IndexOutOfBoundsException when the module reports no metadata keys.
        System.out.println("Metadata of " + keys.get(0) + ": " + metaData.getMetaData(keys.get(0)));

        // The partner service: the same settings for both directions, for any partner.
        InMemoryB2BProvider provider = new InMemoryB2BProvider();
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[2])) {
            settings.load(in);
        }
        // The raw cast passes Properties, a Map of Object to Object, where Config takes a map;
        // values loaded from a properties file are all strings.
        Config config = new Config((Map) settings);
        provider.putConfig(ConfigType.X12, Direction.INBOUND, Collections.<String, String>emptyMap(), config);
        provider.putConfig(ConfigType.X12, Direction.OUTBOUND, Collections.<String, String>emptyMap(), config);
        context.getRegistry().registerObject("b2bProvider", provider);
        X12EdiModule b2bModule = fromConfig(args[0], context);
        b2bModule.setUseB2BProvider(true);
        b2bModule.onStart();
        Map<String, Object> properties = new HashMap<String, Object>();
        // Only the last path element is kept, so "in/850.edi" gives "850.edi", the name
        // TransmissionSupport records for an inbound transmission.
        properties.put("originalFilename", Paths.get(args[1]).getFileName().toString());
        // The bytes are read once so that the same payload goes both into the event's message and
        // into the stream given to read.
        byte[] payload = Files.readAllBytes(Paths.get(args[1]));
        DefaultMuleEvent event = new DefaultMuleEvent(new DefaultMuleMessage(payload, properties));
        Map<String, Object> b2bData = b2bModule.read(new ByteArrayInputStream(payload), event);
        System.out.println("Written through the partner service:\n" + write(b2bModule, b2bData, event));
        System.out.println("Transmissions recorded: " + provider.getTransmissions());
    }

    /** The module as the host builds it from the config element: bean definition, registry, bean. */
    static X12EdiModule fromConfig(String xml, DefaultMuleContext context) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Spring's bean definition parsers work on a namespace-aware DOM, which
        // DocumentBuilderFactory does not give by default.
        dbf.setNamespaceAware(true);
        Element element = dbf.newDocumentBuilder().parse(xml).getDocumentElement();
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        XmlReaderContext readerContext = new XmlBeanDefinitionReader(factory).createReaderContext(new FileSystemResource(xml));
        BeanDefinition definition = new X12EdiModuleConfigDefinitionParser()
                .parse(element, new ParserContext(readerContext, new BeanDefinitionParserDelegate(readerContext)));
        // Because the registry is added as a bean property, the module built from this definition
        // uses the caller's context, which both modules in main share.
        definition.getPropertyValues().add("registry", context.getRegistry());
        factory.registerBeanDefinition("x12-edi", definition);
        return (X12EdiModule) factory.getBean("x12-edi");
    }

    static String write(X12EdiModule module, Map<String, Object> data, DefaultMuleEvent event) throws Exception {
        // The module returns an OutputHandler rather than text, so the handler is run into a
        // memory buffer and the bytes are decoded as US-ASCII.
        OutputHandler handler = module.write(data, null, null, null, null, null, null, event);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.write(event, out);
        return out.toString("US-ASCII");
    }
}

package com.garletia.examples;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.mule.config.DefaultMuleContext;
import org.mule.modules.edi.hl7.Config;
import org.mule.modules.edi.hl7.HL7CharacterEncoding;
import org.mule.modules.edi.hl7.HL7EdiModule;
import org.mule.modules.edi.hl7.HL7MetaData;

/**
 * The host's part for the HL7 connector, on HL7EdiModule itself (its adapter's initialise() stops
 * at the licence check): configures and starts the module, reads a message, writes it back and
 * shows the metadata keys. Arguments: the message, then the schemas (.esl) of its structures.
 */
public class HL7ConnectorExample {

    public static void main(String[] args) throws Exception {
        Config config = new Config();
        config.setSchemas(Arrays.asList(args).subList(1, args.length));
        config.setCharacterEncoding(HL7CharacterEncoding.ASCII);
        config.setFieldSeparator('|');
        config.setComponentSeparator('^');
        config.setRepetitionSeparator('~');
        config.setEscapeCharacter('\\');
        config.setSubcompSeparator('&');
        HL7EdiModule module = new HL7EdiModule();
        module.setConfig(config);
        module.setRegistry(new DefaultMuleContext().getRegistry());
        module.onStart();
        Map<String, Object> data;
        try (InputStream in = new FileInputStream(args[0])) {
            data = module.read(in, null);
        }
        System.out.println("Read: " + data);
        System.out.println("Acknowledgment: " + data.get("ACK"));
        System.out.println("Written:\n" + module.write(null, data).replace('\r', '\n'));
        HL7MetaData metaData = new HL7MetaData();
        metaData.setModule(module);
        System.out.println("Metadata keys: " + metaData.getMetaDataKeys());
    }
}

package com.garletia.flatfile.schema.test;

import com.garletia.flatfile.schema.EdiSchema;
import com.garletia.flatfile.schema.SchemaJavaValues;
import com.garletia.flatfile.schema.YamlReader;
import com.garletia.flatfile.schema.tools.Decode997;
import com.garletia.flatfile.schema.tools.Decode999;
import com.garletia.flatfile.schema.tools.DocumentTest;
import com.garletia.flatfile.schema.tools.DocumentTestX12;
import com.garletia.flatfile.schema.tools.YamlSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/**
 * Parse an X12 file and generate and functional/interchange acknowledgements
 * according to elements in the file. The source file may contain multiple
 * interchanges, each with one or more functional groups, each of which in turn
 * has one or more transaction sets. At least one 997 or 999 is expected to be
 * generated for each functional groups. If no acknowledgement is generated then
 * something has gone wrong.
 */
public class TestX12Document {

    /**
     * ISO8859-1 maps every byte to exactly one char and back, so reading the file and re-encoding
     * it at parse time gives back the original bytes unchanged.
     */
    private static final String CHARSET = "ISO8859-1";

    /**
     * Load the named resource or file using the YAML schema reader.
     *
     * @param path
     * @return an EDI schema
     */
    private static EdiSchema loadSchema(String path) {
        try {
            YamlReader yamlrdr = new YamlReader();
            try (InputStream is = yamlrdr.findSchema(path, new String[]{""})) {
                return yamlrdr.loadYaml(new InputStreamReader(is, "ASCII"), new String[0]);
            }
        } catch (Exception e) {
            // This is thrown before the try block, so a bad schema path ends main with an
            // exception instead of a printed stack trace.
            throw new RuntimeException("Could not load schema file " + path, e);
        }
    }

    /**
     * Read the file at the given path into a string.
     *
     * @param path
     * @return the file contents as a string
     * @throws IOException
     */
    private static String readAsString(String path) throws IOException {

        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException("Path " + path + " not found");
        }

        InputStream is = new FileInputStream(file);
        InputStreamReader reader = new InputStreamReader(is, CHARSET);

        StringWriter writer = new StringWriter();
        char[] buff = new char[2048];
        int actual;

        while ((actual = reader.read(buff)) > 0) {
            writer.write(buff, 0, actual);
        }

        is.close();
        return writer.toString();
    }

    /**
     * Decode and print the acknowledgments present in the file parse result.
     *
     * @param result
     * @param ack999
     */
    @SuppressWarnings("unchecked")
    private static void printAcknowledgments(Map<String, Object> result, boolean ack999) {
        // If no functional acknowledgements were generated, nothing is printed.
        List<Map<String, Object>> acks = (List) result.get(SchemaJavaValues.functionalAcksGenerated());
        if (acks != null) {
            for (Map<String, Object> ack : acks) {
                if (ack999) {
                    System.out.println(Decode999.decode(ack));
                }
                else {
                    System.out.println(Decode997.decode(ack));
                }
            }
        }
    }

    /**
     * Discard line breaks in the text.
     *
     * @param text
     * @return text with line breaks removed.
     */
    private static String stripLineBreaks(String text) {

        int length = text.length();
        StringBuilder builder = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char chr = text.charAt(i);
            if (chr != '\r' && chr != '\n') {
                builder.append(chr);
            }
        }
        return builder.toString();
    }

    /**
     * Print the parsed document and compare it, character by character
     * with the original input.
     *
     * @param test
     * @param text
     * @param result
     */
    private static void checkWrite(DocumentTest test, String text, Map<String, Object> result) {

        // Both sides drop CR and LF, so line breaks after segment terminators in the input never
        // count as differences.
        String input = stripLineBreaks(text);
        String output = stripLineBreaks(test.printDoc(result));
        System.out.println("\nOutput comparison:");

        if (output.length() != input.length()) {
            System.out.println("Different lengths (" + output.length() + " vs " + input.length() + ")");
        }

        // Only the common prefix is compared. A length mismatch is reported separately above.
        int length = Math.min(input.length(), output.length());
        int index = -1;

        // Only the first differing position is reported.
        while (++index < length) {
            if (input.charAt(index) != output.charAt(index)) {
                System.out.println("Different text starting at " + index);
                // The window reaches up to 40 chars each side, clamped to the compared range. For
                // example, index 10 with length 100 gives base 0 and limit 50.
                int base = Math.max(index - 40, 0);
                int limit = Math.min(index + 40, length);
                System.out.println("output '" + output.substring(base, limit) + "'");
                System.out.println("input  '" + input.substring(base, limit) + "'");
                break;
            }
        }
    }

    /**
     * Application driver.
     *
     * @param args
     */
    public static void main(String[] args) {

        if (args.length < 2) {
            throw new IllegalArgumentException("Missing required argument(s): schema-path file-path");
        }

        if (args.length > 4) {
            throw new IllegalArgumentException("Too many argument(s): schema-path file-path [997/999] [print/noprint]");
        }

        // Any third argument other than "999" selects 997 decoding. Only the exact word "print"
        // enables the YAML dump.
        boolean ack999 = (args.length > 2) && "999".equals(args[2]);
        boolean print = (args.length > 3) && "print".equals(args[3]);

        EdiSchema schema = loadSchema(args[0]);
        DocumentTestX12 test = new DocumentTestX12(schema, ack999);

        try {

            String input = readAsString(args[1]);
            // Re-encoding with the same single-byte charset gives the parser the file's exact
            // bytes, while the decoded text stays available for the round-trip comparison.
            InputStream is = new ByteArrayInputStream(input.getBytes(CHARSET));
            Map<String, Object> result = test.parse(is);

            System.out.println("Interchange acknowledgement(s):");
            System.out.println(test.printInterchangeAcks("*>U~", (List) result.get(SchemaJavaValues.interchangeAcksGenerated())));

            System.out.println("\nFunctional acknowledgement(s):");
            printAcknowledgments(result, ack999);

            test.prepareOutput(result);
            // The default is applied only when the parse left no delimiters, so delimiters taken
            // from the input win.
            if (!result.containsKey(SchemaJavaValues.delimiterCharacters())) {
                result.put(SchemaJavaValues.delimiterCharacters(), "*>U~");
            }
            System.out.println(test.printAck(result));

            if (print) {
                StringWriter writer = new StringWriter();
                YamlSupport.writeMap(result, writer);
                String output = writer.toString();
                System.out.println("\nMessage data:");
                System.out.println(output);
            }

            checkWrite(test, input, result);
        }
        catch (Exception e) {
            // Parse and print failures are only reported here, so main still returns normally.
            e.printStackTrace();
        }
    }
}

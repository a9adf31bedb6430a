/*
 * Command-line check that parses an EDIFACT file against a loaded schema, prints the functional
 * acknowledgments the parse generated (decoded, then as acknowledgment messages), and, when
 * messages were parsed, optionally dumps the parsed data as YAML and writes it back out to compare
 * with the input. main drives every step and passes the one parse result map to the helpers; it
 * changes that map by adding delimiters and by editing each acknowledgment's interchange map, so
 * prepareOutput must run before printAck.
 */
package com.garletia.flatfile.schema.test;

import com.garletia.flatfile.schema.SchemaJavaValues;
import com.garletia.flatfile.schema.edifact.EdifactFormConverter$;
import com.garletia.flatfile.schema.edifact.EdifactSchemaDefs;
import com.garletia.flatfile.schema.edifacttools.DecodeContrl$;
import com.garletia.flatfile.schema.edifacttools.DocumentTestEdifact;
import com.garletia.flatfile.schema.model.DelimitedCompositeComponent;
import com.garletia.flatfile.schema.model.EdiSchema;
import com.garletia.flatfile.schema.tools.DocumentTest$;
import com.garletia.flatfile.schema.tools.YamlSupport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestEdifactDocument {

    /**
     * Used to turn the input string into the bytes the parser reads.
     */
    private static final String CHARSET = "ISO8859-1";

    private static void printAcknowledgments(Map<String, Object> result) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> acks = (List<Map<String, Object>>) result.get(SchemaJavaValues.functionalAcksGenerated());
        // When the result has no acknowledgment list, nothing is printed here.
        if (acks != null) {
            // Key of the second component in the first composite of the UNB segment definition;
            // each acknowledgment's interchange map gets it set to "4" before decoding.
            String key = ((DelimitedCompositeComponent) EdifactSchemaDefs.segUNBv4().components()
                    .head()).composite().components().apply(1).key();
            for (Map<String, Object> ack : acks) {
                ((Map<String, Object>) ack.get(SchemaJavaValues.interchangeKey())).put(key, "4");
                System.out.println(DecodeContrl$.MODULE$.decode(ack));
            }
        }
    }

    // check writing
    private static void checkWrite(final DocumentTestEdifact test, final String text, final Map<String, Object> result) {
        // Both sides have line breaks stripped, so only the segment text is compared, not the line
        // layout.
        final String input = DocumentTest$.MODULE$.stripLineBreaks(text);
        final String outtext = test.printDoc(result);
        final String output = DocumentTest$.MODULE$.stripLineBreaks(outtext);

        System.out.println("\nOutput comparison:");

        // A length difference is reported, but the character comparison still runs over the common
        // prefix.
        if (output.length() != input.length()) {
            System.out.println("Different lengths ("+output.length()+" vs "+input.length()+")");
        }

        final int length = Math.min(input.length(), output.length());
        // Starts at -1 because the loop pre-increments; it stops at the first mismatch or at
        // length, e.g. "ABC" against "ABD" leaves index 2.
        int index = -1;
        while (++index < length && input.charAt(index) == output.charAt(index));

        // index equal to length means one text is a prefix of the other, so only the length
        // message appears.
        if (index < length) {
            System.out.println("Different text starting at "+index);
            // Shows up to 40 characters either side of the mismatch, clipped to the shorter text;
            // index 10 gives base 0.
            final int base = Math.max(index - 40, 0);
            final int limit = Math.min(index + 40, length);
            System.out.println("output '"+output.substring(base, limit)+"'");
            System.out.println("input  '"+input.substring(base, limit)+"'");
        }
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            throw new IllegalArgumentException("Missing required argument(s): schema-path file-path [print/noprint]");
        }
        if (args.length > 3) {
            throw new IllegalArgumentException("Too many argument(s): schema-path file-path [print/noprint]");
        }
        // Printing is on only when the third argument is exactly "print"; anything else turns it
        // off.
        final boolean print = args.length > 2 && "print".equals(args[2]);
        // Runs outside the try, so schema load failures escape main instead of being printed
        // below.
        final EdiSchema schema = DocumentTest$.MODULE$.loadSchema(args[0], EdifactFormConverter$.MODULE$);
        final DocumentTestEdifact test = new DocumentTestEdifact(schema);
        try {
            final String input = DocumentTest$.MODULE$.readAsString(args[1]);
            final InputStream is = new ByteArrayInputStream(input.getBytes(CHARSET));
            final Map<String, Object> result = test.parse(is);

            System.out.println("\nFunctional acknowledgement(s):");
            printAcknowledgments(result);

            // delimiters are needed to print the acknowledgments
            test.prepareOutput(result);
            if (!result.containsKey(SchemaJavaValues.delimiterCharacters())) {
                result.put(SchemaJavaValues.delimiterCharacters(), "+:*'?");
            }
            // print acknowledgments with a newline in place of the fourth delimiter character
            final Map<String, Object> copy = new HashMap<>(result);
            String delims = (String) copy.get(SchemaJavaValues.delimiterCharacters());
            // Needs at least four characters; the default "+:*'?" becomes "+:*", newline, "?".
            delims = delims.substring(0, 3) + "\n" + delims.substring(4);
            copy.put(SchemaJavaValues.delimiterCharacters(), delims);

            System.out.println("Acknowledgment message(s):");
            final String acks = test.printAck(copy);
            System.out.println(acks);

            // if existing, print and compare document
            @SuppressWarnings("unchecked")
            Map<String, Object> messages = (Map<String, Object>) result.get(EdifactSchemaDefs.messagesMap());
            if (messages != null && messages.size() > 0) {
                if (print) {
                    final StringWriter writer = new StringWriter();
                    YamlSupport.writeMap(result, writer);
                    final String output = writer.toString();
                    System.out.println("Message data:");
                    System.out.println(output);
                }
                // Compares against the text as read, before it was encoded to bytes.
                checkWrite(test, input, result);
            }
            else {
                System.out.println("Message data not present");
            }
        }
        catch (Exception e) {
            // Failures after the schema load are only printed, and main then returns normally.
            e.printStackTrace();
        }
    }
}

/*
 * Checks from the command line that a TRADACOMS file survives a parse and write cycle under a
 * given schema. The schema is loaded first with the TRADACOMS form converter, then the file is
 * parsed through DocumentTestTradacoms. When parsing yields file data, the written document is
 * printed, then whether it matches the input. When it yields none, only the collected errors are
 * printed.
 */
package com.garletia.flatfile.schema.test;

import com.garletia.flatfile.schema.SchemaJavaValues;
import com.garletia.flatfile.schema.model.EdiSchema;
import com.garletia.flatfile.schema.tools.DocumentTest$;
import com.garletia.flatfile.schema.tools.DocumentTestTradacoms;
import com.garletia.flatfile.schema.tradacoms.TradacomsError;
import com.garletia.flatfile.schema.tradacoms.TradacomsFormConverter$;

public class TestTradacomsDocument {

    public static void main(String args[]) {
        // Exactly two arguments are accepted: the schema path first, then the file path.
        if (args.length < 2)
            throw new IllegalArgumentException( "Missing required argument(s): schema-path file-path" );

        if (args.length > 2)
            throw new IllegalArgumentException( "Too many argument(s): schema-path file-path" );

        // Loading runs outside the try, so a schema failure propagates out of main.
        EdiSchema schema = DocumentTest$.MODULE$.loadSchema(args[0], TradacomsFormConverter$.MODULE$);
        // Parse the file, write the result back and compare the two without line breaks.
        DocumentTestTradacoms test = new DocumentTestTradacoms(schema);
        try {
            String text = DocumentTest$.MODULE$.readAsString(args[1]);
            java.util.Map<String, Object> result = test.parse(new java.io.ByteArrayInputStream(text.getBytes("ISO8859-1")));
            // After a fatal error the result holds no file data: print its errors, there is nothing to write back.
            if (!result.containsKey(SchemaJavaValues.structureId())) {
                for (Object error : (java.util.List<?>) result.get(SchemaJavaValues.errorListKey())) {
                    TradacomsError err = (TradacomsError) error;
                    System.out.println((err.getFatal() ? "fatal error" : "error") + " at segment " + err.getSegment() + ": " + err.getErrorText());
                }
                return;
            }
            String output = test.printDoc(result);
            System.out.println(output);
            String input = DocumentTest$.MODULE$.stripLineBreaks(text);
            output = DocumentTest$.MODULE$.stripLineBreaks(output);
            // Stops at the first differing character or at the shorter length; "ABC" against "ABD"
            // gives 2, and "AB" against "ABC" also gives 2.
            int index = 0;
            while (index < Math.min(input.length(), output.length()) && input.charAt(index) == output.charAt(index)) index++;
            System.out.println(input.equals(output) ? "Output identical to input"
                : "Different text starting at " + index + " (output " + output.length() + ", input " + input.length() + " characters)");
        } catch (Exception e) {
            // Read, parse and print failures are only printed, so main still returns normally.
            e.printStackTrace();
        }
    }

}

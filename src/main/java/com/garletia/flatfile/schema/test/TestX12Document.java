/*
 * Command-line check of X12 handling that loads a main schema and an acknowledgment schema, parses
 * one input file, and prints the acknowledgments generated while parsing. After the
 * acknowledgments, it can dump the parsed data as YAML, then rebuilds the document from the same
 * result map and reports where that text first differs from the input. The parse result map is
 * shared through the whole run: the acknowledgment printers, YAML output and rewrite comparison
 * all read it after prepareOutput has run.
 */
package com.garletia.flatfile.schema.test;

import com.garletia.flatfile.schema.SchemaJavaValues;
import com.garletia.flatfile.schema.model.EdiForm;
import com.garletia.flatfile.schema.model.EdiSchema;
import com.garletia.flatfile.schema.tools.DocumentTest$;
import com.garletia.flatfile.schema.tools.YamlSupport;
import com.garletia.flatfile.schema.x12.X12AckSchema;
import com.garletia.flatfile.schema.x12.X12AckSchema$;
import com.garletia.flatfile.schema.x12.X12FormConverter$;
import com.garletia.flatfile.schema.x12.X12SchemaDefs;
import com.garletia.flatfile.schema.x12tools.Decode997;
import com.garletia.flatfile.schema.x12tools.Decode999;
import com.garletia.flatfile.schema.x12tools.DocumentTestX12;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import scala.Some;

public class TestX12Document
{
	/**
	 * Single-byte encoding used to turn the input text into the byte stream the parser reads.
	 */
	private final static String CHARSET = "ISO8859-1";
	/**
	 * Reads the functional acknowledgment list from the result and decodes each entry with the 999
	 * or 997 decoder; if the key is absent, it prints nothing, and main always passes false, so
	 * only 997 decoding is used here.
	 */
	private static void printAcknowledgments(Map<String,Object> result, boolean ack999, EdiForm form, X12AckSchema ackSchema)
	{
		List<Map<String,Object>> acks = (List<Map<String,Object>>)result.get(SchemaJavaValues.functionalAcksGenerated());
		if (acks!=null)
		{
			for (Map<String,Object> ack : acks)
				if (ack999)
					System.out.println(Decode999.decode(ack, form, ackSchema));
				else
					System.out.println(Decode997.decode(ack, form, ackSchema));
		}
	}
	/**
	 * Both texts lose their line breaks first, so only segment content is compared; a difference
	 * at index 10 prints the window from 0 to 50 when at least 50 characters are shared, while a
	 * text that is a prefix of the other yields only the length message.
	 */
	private static void checkWrite(DocumentTestX12 test, String text, Map<String,Object> result)
	{
		text = DocumentTest$.MODULE$.stripLineBreaks(text);
		String payload = test.printDoc(result);
		payload = DocumentTest$.MODULE$.stripLineBreaks(payload);
		
		System.out.println("\nOutput comparison:");
		if (payload.length()!=text.length())
			System.out.println("Different lengths (" + payload.length() + " vs " + text.length() + ")");
		int minLength = Math.min(text.length(), payload.length());
		int index = -1;
		while (++index<minLength && text.charAt(index)==payload.charAt(index));
		if (index<minLength)
		{
			System.out.println("Different text starting at " + index);
			int start = Math.max(index - 40, 0);
			int end = Math.min(index+40, minLength); 
			System.out.println("output '" + payload.substring(start, end) + "'");
			System.out.println("input  '" + text.substring(start, end) + "'");
		}
	}
	public static void main(String args[])
	{
		
		// Between three and five arguments are accepted; the optional flags are on only for the
		// exact strings "all" and "print", and any other value turns them off.
		if (args.length<3)
			throw new IllegalArgumentException("Missing required argument(s): schema-path file-path ack-schema-path [all/error] [print/noprint]");
		if (args.length>5)
			throw new IllegalArgumentException("Too many argument(s): schema-path file-path ack-schema-path [all/error] [print/noprint]");
		boolean allSets = args.length>3 && "all".equals(args[3]);
		boolean print = args.length>4 && "print".equals(args[4]);
		
		EdiSchema schema = DocumentTest$.MODULE$.loadSchema(args[0], X12FormConverter$.MODULE$);

		// Construct schema of acknowledgment
		EdiSchema ackEdiSchema = DocumentTest$.MODULE$.loadSchema(args[2], X12FormConverter$.MODULE$);
		X12AckSchema ackSchema = new X12AckSchema(X12AckSchema$.MODULE$.acknowledgmentDef(new Some<>(ackEdiSchema), false, ackEdiSchema.ediVersion()));

		// Cross-reference acknowledgment schema to main schema
		DocumentTestX12 test = new DocumentTestX12(schema, allSets, ackEdiSchema);
		
		try
		{
			String text = DocumentTest$.MODULE$.readAsString(args[1]);
			// The text is kept as a string as well as a stream, because checkWrite later compares
			// the regenerated output against it.
			InputStream is = new ByteArrayInputStream(text.getBytes(CHARSET));
			Map<String,Object> result = test.parse(is);

			System.out.println("\nInterchange acknowledgement(s):");
			// Uses the same delimiter set as the default below, but with a newline in the fourth
			// position so that each segment prints on its own line.
			System.out.println(test.printInterchangeAcks("*>U\n", (List<Map<String,Object>>)result.get(SchemaJavaValues.interchangeAcksGenerated())));
			System.out.println("Functional acknowledgement(s):");
			printAcknowledgments(result, false, schema.ediVersion().ediForm(), ackSchema);
			test.prepareOutput(result);
			// Falls back to default delimiters when the parse left none, because the substring
			// calls below need at least four characters.
			if (!result.containsKey(SchemaJavaValues.delimiterCharacters()))
				result.put(SchemaJavaValues.delimiterCharacters(), "*>U~");
			
			// A shallow copy, so replacing the fourth delimiter, for example "*>U~" to "*>U\n",
			// affects only the acknowledgment printout and not the result reused by checkWrite.
			Map<String,Object> externals = new HashMap<>(result);
			String delimiters = (String)externals.get(SchemaJavaValues.delimiterCharacters());
			delimiters = delimiters.substring(0, 3) + "\n" + delimiters.substring(4);
			externals.put(SchemaJavaValues.delimiterCharacters(), delimiters);
			System.out.println("Acknowledgment message(s):");
			System.out.println(test.printAck(externals, ackSchema));

			boolean hasdata = false;
			// Only the first version entry in the transactions map is checked; the data counts as
			// present if that entry is non-empty.
			Map<String,Object> versions = (Map<String,Object>)result.get(X12SchemaDefs.transactionsMap());
			if (versions!=null && versions.size()>0)
			{
				Iterator<Object> iter = versions.values().iterator();
				Map<String,Object> version = (Map<String,Object>)iter.next();
				hasdata = !version.isEmpty();
			}
			if (hasdata)
			{
				if (print)
				{
					StringWriter writer = new StringWriter();
					YamlSupport.writeMap(result, writer);
					String output = writer.toString();
					System.out.println("Message data:");
					System.out.println(output);
				}
				checkWrite(test, text, result);
			}
			else
				System.out.println("Message data not present in result");
		}
		catch (Exception ex)
		   {
			// Any failure from reading, parsing or printing is reported here, and main then
			// returns normally.
			ex.printStackTrace();
		}
	}
}

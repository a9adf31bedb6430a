/*
 * Turns an EDIFACT syntax error code into a concrete error object and files error objects into
 * per-key lists. buildEdiError looks the code up in two static tables, one giving the error type
 * and one giving the level. instanceError then picks the subclass by type and hands everything to
 * its constructor, which reads the parser's current state. addErrorToList is independent of these
 * and only appends to a map the caller supplies.
 */
package com.garletia.flatfile.lexical.edifact.error.builder;

import com.garletia.flatfile.lexical.edifact.EdifactConstants;
import com.garletia.flatfile.lexical.edifact.error.BaseError;
import com.garletia.flatfile.lexical.edifact.error.ElementError;
import com.garletia.flatfile.lexical.edifact.error.GroupError;
import com.garletia.flatfile.lexical.edifact.error.InterchangeError;
import com.garletia.flatfile.lexical.edifact.error.LexerError;
import com.garletia.flatfile.lexical.edifact.error.NotSupportedError;
import com.garletia.flatfile.lexical.edifact.error.SegmentError;
import com.garletia.flatfile.lexical.edifact.error.TransactionError;
import com.garletia.flatfile.schema.edifact.EdifactAcknowledgment;
import com.garletia.flatfile.schema.edifact.EdifactInterchangeParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a custom builder for creating errors objects
 */
public class ReportBuilder {

    /**
     * Code-to-type table, searched by value; no code appears under two types, so the HashMap's
     * iteration order cannot change the result.
     */
    private static Map<Object, List<String>> typeErrorCodes = new HashMap<Object, List<String>>() {{
        put(EdifactConstants.ErrorType.ELEMENT_SYNTAX, Arrays.asList("20", "22", "13",
            "21", "12",
            "14", "17",
            "19", "37",
            "38", "39", "40"));
        put(EdifactConstants.ErrorType.INTERCHANGE_NOTE, Arrays.asList("7", "23",
            "24", "26",
            "43", "2",
            "18", "41", "42"));
        put(EdifactConstants.ErrorType.TRANSACTION_SYNTAX, Arrays.asList("33", "25", "27",
            "28", "29", "32", "34"));
        put(EdifactConstants.ErrorType.GROUP_SYNTAX, Arrays.asList("30", "31"));
        put(EdifactConstants.ErrorType.SEGMENT_SYNTAX, Arrays.asList("36", "15",
            "16", "35"));
    }};

    /**
     * Code-to-level table; it holds exactly the same 34 codes as the type table, so a code gets
     * both a type and a level or neither.
     */
    private static Map<Object, List<String>> levelErrorCodes = new HashMap<Object, List<String>>() {{
        put(EdifactConstants.ErrorLevel.ROOT_LEVEL, Arrays.asList("20", "22", "2",
            "18", "41", "42"));
        put(EdifactConstants.ErrorLevel.INTERCHANGE_LEVEL, Arrays.asList("13", "21", "7",
            "23", "24", "43",
            "33", "26", "30"));
        put(EdifactConstants.ErrorLevel.MESSAGE_LEVEL, Arrays.asList("12", "14", "17",
            "19", "37", "38", "39", "40",
            "25", "27", "28", "29",
            "32", "34", "15", "16", "35"));
        put(EdifactConstants.ErrorLevel.GROUP_LEVEL, Arrays.asList("31", "36"));
    }};

    public static BaseError buildEdiError(EdifactAcknowledgment.SyntaxError error,
                                          EdifactInterchangeParser parser,
                                          LexerError lexerError) {

        EdifactConstants.ErrorType type = (EdifactConstants.ErrorType) getMapEnumError(typeErrorCodes, error);
        EdifactConstants.ErrorLevel level = (EdifactConstants.ErrorLevel) getMapEnumError(levelErrorCodes, error);

        // Unknown codes fall back to ERROR_NOT_SUPPORTED for both type and level. Example: "31"
        // gives GROUP_SYNTAX at GROUP_LEVEL, while an unlisted code such as "99" gives
        // ERROR_NOT_SUPPORTED twice.
        type = type == null ? EdifactConstants.ErrorType.ERROR_NOT_SUPPORTED : type;
        level = level == null ? EdifactConstants.ErrorLevel.ERROR_NOT_SUPPORTED : level;

        return instanceError(type, level, error, parser, lexerError);
    }

    /**
     * Linear scan that returns the first key whose list contains the code, or null when no list
     * does.
     */
    private static Object getMapEnumError(Map<Object, List<String>> errorCodes, EdifactAcknowledgment.SyntaxError error) {

        for (Map.Entry<Object, List<String>> entry : errorCodes.entrySet()) {
            if (entry.getValue().contains(error.code()))
                return entry.getKey();
        }

        return null;
    }

    private static BaseError instanceError(EdifactConstants.ErrorType type,
                                           EdifactConstants.ErrorLevel level,
                                           EdifactAcknowledgment.SyntaxError error,
                                           EdifactInterchangeParser parser,
                                           LexerError lexerError) {
        BaseError baseError;

        switch (type) {
            case ELEMENT_SYNTAX:
                baseError = new ElementError(level, error, parser, lexerError);
                break;
            case GROUP_SYNTAX:
                baseError = new GroupError(level, error, parser, lexerError);
                break;
            case SEGMENT_SYNTAX:
                baseError = new SegmentError(level, error, parser, lexerError);
                break;
            case INTERCHANGE_NOTE:
                baseError = new InterchangeError(level, error, parser, lexerError);
                break;
            case ERROR_NOT_SUPPORTED:
                baseError = new NotSupportedError(level, error, parser, lexerError);
                break;
            // TRANSACTION_SYNTAX has no case of its own and ends up here, along with any other
            // type value not named above.
            default:
                baseError = new TransactionError(level, error, parser, lexerError);

        }
        return baseError;
    }

    /**
     * Does nothing if the map or the error is null; otherwise it creates an empty list under the
     * key on first use and appends to it. A value already stored under the key must be an
     * ArrayList, or the cast fails.
     */
    public static void addErrorToList(String key,
                                      BaseError error,
                                      Map<String, Object> map) {
        if (map == null || error == null) {
            return;
        }

        map.putIfAbsent(key, new ArrayList<>());
        ArrayList errorList = (ArrayList) map.get(key);
        errorList.add(error);
    }
}

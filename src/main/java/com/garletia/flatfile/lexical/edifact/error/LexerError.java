/*
 * Carries a lexer failure's position inside a segment (element, repetition, component,
 * subcomponent), the offending token and an explanation, and renders them as a fragment that the
 * descriptors append after the segment number.
 */
package com.garletia.flatfile.lexical.edifact.error;

import com.garletia.flatfile.lexical.EdiConstants;

public class LexerError {

    private String errorLexerText;

    private String errorLexerExplain;

    private boolean errorLexerTextHasFullMessage;

    private int elementNumber;

    private int componentNumber;

    private int subComponentNumber;

    private int repetitionNumber;

    private String token;

    private EdiConstants.ItemType type;

    public LexerError(String explain, boolean isFullMsg, String text, int elementNumber, int componentNumber, int subComponentNumber, int repetitionNumber, String token, EdiConstants.ItemType type) {
        errorLexerText = text;
        errorLexerExplain = explain;
        errorLexerTextHasFullMessage = isFullMsg;
        this.elementNumber = elementNumber;
        this.componentNumber = componentNumber;
        this.subComponentNumber = subComponentNumber;
        this.repetitionNumber = repetitionNumber;
        this.token = token;
        this.type = type;
    }

    /**
     * The result always starts with ", " so it can follow the segment number directly; when the
     * stored text is a full message it is used alone, and the token, explanation and position are
     * ignored.
     */
    public String buildLexerErrorDetail() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(", ");
        if (!errorLexerTextHasFullMessage) {
            buffer.append("at ")
                    .append(describeComponent())
                    .append(": ")
                    .append(token)
                    .append(" (")
                    .append(errorLexerExplain)
                    .append(")");
        } else {
            buffer.append(errorLexerText);
        }
        return buffer.toString();
    }

    /**
     * Builds the description from the inside out: element 3, repetition 1, component 0 and
     * subcomponent 2 of a SUB_COMPONENT give "subcomponent 3 of component 1 of repetition 2 of
     * element 3"; repetition 0 is omitted, and only the element number is printed without adding
     * one.
     */
    private String describeComponent() {
        String descr = "element " + ((elementNumber));
        if (repetitionNumber>0) {
            descr = "repetition " + ((repetitionNumber+1)) + " of " + descr;
        }
        switch(type) {
            case SUB_COMPONENT:
            case COMPONENT: {
                descr = "component " + ((componentNumber+1)) + " of " + descr;
                if (type== EdiConstants.ItemType.SUB_COMPONENT) {
                    descr = "subcomponent " + ((subComponentNumber+1)) + " of " + descr;
                }
                break;
            }
            default:
                break;
        }
        return descr;
    }
}

package com.garletia.flatfile.lexical;

/** Options of the type formats. */
public final class TypeFormatConstants {
    private TypeFormatConstants() {
    }

    /** How a value shorter than the minimum length is filled: LEFT justified (fill after), RIGHT justified (fill
     * before), leading ZEROES (numbers only), or NONE. */
    public enum FillMode {
        NONE, LEFT, RIGHT, ZEROES;

        public boolean numberOnly() {
            return this == ZEROES;
        }
    }

    /** Where a number's sign goes. */
    public enum NumberSign {
        UNSIGNED, OPTIONAL, NEGATIVE_ONLY, ALWAYS_LEFT, ALWAYS_RIGHT
    }

    /** The kind of value a format yields. */
    public enum GenericType {
        STRING, INTEGER, REAL, DATE, DATETIME, TIME, BOOLEAN, LIST
    }
}

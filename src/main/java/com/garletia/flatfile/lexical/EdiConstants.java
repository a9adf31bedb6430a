package com.garletia.flatfile.lexical;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Constants shared by the EDI lexers and writers. */
public final class EdiConstants {
    private EdiConstants() {
    }

    public static final Charset ASCII_CHARSET = StandardCharsets.US_ASCII;

    /** The kind of item a separator starts, from coarsest to finest; END is past the last item. */
    public enum ItemType {
        SEGMENT(0), DATA_ELEMENT(1), REPETITION(1), COMPONENT(2), SUB_COMPONENT(3), END(-1);

        private final int depth;

        ItemType(int depth) {
            this.depth = depth;
        }

        /** The type of the items nested one level inside this one. */
        public ItemType nextLevel() {
            switch (this) {
                case SEGMENT:
                    return DATA_ELEMENT;
                case DATA_ELEMENT:
                case REPETITION:
                    return COMPONENT;
                case COMPONENT:
                    return SUB_COMPONENT;
                default:
                    return END;
            }
        }

        /** The deeper of two item types. */
        public static ItemType finest(ItemType a, ItemType b) {
            return b.depth > a.depth ? b : a;
        }
    }
}

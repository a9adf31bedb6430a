package com.garletia.flatfile.lexical;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * EBCDIC code page 037 with every byte kept as it is. The JDK's IBM037 reads both 0x15 (NL) and 0x25 (LF) as
 * '\n' and writes '\n' as 0x15, so a file read and written again would not keep its bytes; here 0x25 is '\n' and
 * 0x15 is U+0085, both ways.
 */
public final class IBM037 extends Charset {
    private static final Charset JDK_IBM037 = Charset.forName("IBM037");
    private static final IBM037 INSTANCE = new IBM037();

    private final char[] toChar = new char[256];
    private final byte[] toByte = new byte[65536];
    private final boolean[] mapped = new boolean[65536];

    private IBM037() {
        super("x-IBM037-strict", new String[0]);
        for (int i = 0; i < 256; i++) {
            char ch = i == 0x15 ? '\u0085' : new String(new byte[] { (byte) i }, JDK_IBM037).charAt(0);
            toChar[i] = ch;
            toByte[ch] = (byte) i;
            mapped[ch] = true;
        }
    }

    /** The character set to use in place of the given one: this one for IBM037, else the one given. */
    public static Charset replaceCharset(Charset cs) {
        return JDK_IBM037.equals(cs) ? INSTANCE : cs;
    }

    @Override
    public boolean contains(Charset cs) {
        return cs == this;
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new CharsetDecoder(this, 1, 1) {
            @Override
            protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                while (in.hasRemaining()) {
                    if (!out.hasRemaining()) return CoderResult.OVERFLOW;
                    out.put(toChar[in.get() & 0xFF]);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new CharsetEncoder(this, 1, 1, new byte[] { 0x6F }) {
            @Override
            protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    char ch = in.get(in.position());
                    if (!mapped[ch]) return CoderResult.unmappableForLength(1);
                    if (!out.hasRemaining()) return CoderResult.OVERFLOW;
                    out.put(toByte[ch]);
                    in.get();
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }
}

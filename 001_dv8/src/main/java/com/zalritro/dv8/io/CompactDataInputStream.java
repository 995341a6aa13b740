/*
 * Extends DataInputStream with a variable-length int reader and a nullable string reader. These
 * undo the byte layouts written by CompactDataOutputStream.
 */
package com.zalritro.dv8.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CompactDataInputStream extends DataInputStream {

    private static final int INT_RADIX_MASK = 0x7F;

    private static final int INT_CONTINUATION_MASK = 0x80;

    private static final int INT_RADIX_LENGTH = 7;
    private static final int INT_RADIX_MAX_BYTES = 5;

    public CompactDataInputStream(final InputStream in) {
        super(in);
    }

    /**
     * Reads groups of seven bits, most significant first. A byte with bit 7 set means another byte
     * follows, so the value is shifted left seven bits before the next group is ORed in. E.g.
     * bytes 0x82 0x2C give 2 shifted by 7 plus 44, i.e. 300. A sixth byte raises IOException.
     */
    public int readVarInt() throws IOException {

        int count = 0;
        int value = 0;

        boolean continuation;

        do {

            if (++count > INT_RADIX_MAX_BYTES) {
                throw new IOException();
            }

            final int b = readByte();

            value |= b & INT_RADIX_MASK;
            continuation = (b & INT_CONTINUATION_MASK) != 0;

            if (continuation) {
                value <<= INT_RADIX_LENGTH;
            }

        } while (continuation);

        return value;
    }

    /**
     * Reads the presence flag first and reads a UTF string only when the flag is true, otherwise
     * returning null.
     */
    public String readNullableUTF() throws IOException {

        String result = null;

        final boolean hasValue = readBoolean();

        if (hasValue) {
            result = readUTF();
        }

        return result;
    }
}

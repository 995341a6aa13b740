/*
 * Extends DataOutputStream with a variable-length encoding for non-negative ints and a string
 * writer that also records null. The byte layouts match the readers in CompactDataInputStream.
 */
package com.zalritro.dv8.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CompactDataOutputStream extends DataOutputStream {

    private static final int INT_RADIX_MAX = 0x7F;

    private static final int INT_CONTINUATION_MASK = 0x80;

    // Only support int, at most 5 bytes (35 bits) from bits 34 to 0
    private static final int[] INT_RADIX_MASKS = new int[]{

            0xF0000000, // bits 31 to 28, min 0, max 15
            0x0FE00000, // bits 27 to 21, min 0, max 127
            0x001FC000, // bits 20 to 14, min 0, max 127
            0x00003F80, // bits 13 to  7, min 0, max 127
            0x0000007F, // bits  6 to  0, min 0, max 127
    };

    /**
     * Right shift for each mask. The last entry stays at the default 0, which marks the final
     * group and leaves its continuation bit clear.
     */
    private static final int[] INT_RADIX_SHIFTS;

    static {
        INT_RADIX_SHIFTS = new int[INT_RADIX_MASKS.length];
        INT_RADIX_SHIFTS[0] = 28;
        INT_RADIX_SHIFTS[1] = 21;
        INT_RADIX_SHIFTS[2] = 14;
        INT_RADIX_SHIFTS[3] = 7;
    }

    public CompactDataOutputStream(final OutputStream out) {
        super(out);
    }

    /**
     * Values up to 127 take one byte. Larger values are split by the masks into groups from the
     * top down. Leading zero groups are skipped until the first nonzero one, and every group after
     * that is written, each with bit 7 set except the last. E.g. 300 yields groups 2 and 44,
     * written as 0x82 0x2C.
     */
    public void writeVarInt(final int v) throws IOException {

        if (v < 0) {
            throw new IllegalArgumentException();
        }

        if (v <= INT_RADIX_MAX) {
            writeByte(v);
        } else {
            boolean active = false;

            for (int i = 0; i < INT_RADIX_MASKS.length; i++) {

                int b = (((v & INT_RADIX_MASKS[i]) >> INT_RADIX_SHIFTS[i]));

                if (b > 0 || active) {

                    if (INT_RADIX_SHIFTS[i] > 0) {
                        b |= INT_CONTINUATION_MASK; // set bit 7
                    }

                    writeByte(b);

                    active = true;
                }
            }
        }
    }

    /**
     * Writes a boolean flag before the string so that readNullableUTF can restore null. A null
     * string writes only the flag.
     */
    public void writeNullableUTF(final String str) throws IOException {

        final boolean hasValue = str != null;

        writeBoolean(hasValue);

        if (hasValue) {
            writeUTF(str);
        }
    }
}

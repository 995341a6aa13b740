/*
 * Writes bytes to a wrapped stream after XORing each byte with the next byte of a repeating mask.
 * The mask position carries over between calls, so the mask continues across writes. Bulk writes
 * go through a fixed 4096-byte scratch buffer, which leaves the caller's array unchanged. flush
 * and close are passed to the wrapped stream.
 */
package com.zalritro.dv8.io;

import java.io.IOException;
import java.io.OutputStream;

public class XorMaskingOutputStream extends OutputStream {

    private static final int BUFFER_SIZE = 4096;

    private final OutputStream out;
    private final byte[] mask;
    private final byte[] buffer;

    private int maskPos;

    public XorMaskingOutputStream(final OutputStream out, final byte[] mask) {
        this.maskPos = 0;
        this.out = out;
        this.mask = mask;
        this.buffer = new byte[BUFFER_SIZE];
    }

    @Override
    public void close() throws IOException {
        this.out.close();
    }

    @Override
    public void flush() throws IOException {
        this.out.flush();
    }

    /**
     * Handles the input in chunks no larger than the buffer, e.g. 10000 bytes go out as 4096, 4096
     * and 1808.
     */
    @Override
    public void write(final byte[] b, int off, int remaining) throws IOException {

        while (remaining > 0) {

            final int n = Math.min(this.buffer.length, remaining);

            remaining -= n;

            System.arraycopy(b, off, this.buffer, 0, n);

            off += n;

            for (int i = 0; i < n; i++) {
                this.buffer[i] ^= this.mask[this.maskPos];
                incrementMaskPos();
            }

            this.out.write(this.buffer, 0, n);
        }
    }

    @Override
    public void write(final int b) throws IOException {
        // Per the OutputStream contract, only the low eight bits of the XOR result are written.
        this.out.write(b ^ this.mask[this.maskPos]);
        incrementMaskPos();
    }

    /**
     * Returns to the start after the last mask byte, e.g. a 3-byte mask is used at positions 0, 1,
     * 2, 0, and so on.
     */
    private void incrementMaskPos() {
        ++this.maskPos;
        this.maskPos%=this.mask.length;
    }
}

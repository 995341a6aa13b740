/*
 * Serves the characters of a CharBuffer through the Reader interface. Reads and skips consume the
 * buffer by advancing its position. Closing drops the buffer reference, after which every read or
 * skip fails with an IOException through ensureOpen. Marking is not supported.
 */
package com.zalritro.dv8.io;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * Emulate stream from CharBuffer
 */
public class CharBufferReader extends Reader {

  /**
   * Returned by reads once no characters remain, following the Reader end-of-stream convention.
   */
  private static final int NPOS = -1;

  /**
   * Source buffer, null once closed
   */
  private CharBuffer buffer;

  /**
   * Initial constructor with a CharBuffer
   * @param buffer
   */
  public CharBufferReader(CharBuffer buffer) {
    this.buffer = buffer;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws IOException {
    this.buffer = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean markSupported() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int read() throws IOException {

    this.ensureOpen();

    return this.buffer.hasRemaining() ? this.buffer.get() : NPOS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int read(char[] cbuf) throws IOException {
    return this.read(cbuf, 0, cbuf.length);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    this.ensureOpen();

    if (!this.buffer.hasRemaining()) {
      return NPOS;
    }

    // Copies no more than is left, e.g. with 3 characters remaining and len 8, three are copied
    // and 3 is returned.
    final int n = Math.min(this.buffer.remaining(), len);
    this.buffer.get(cbuf, off, n);

    return n;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long skip(long n) throws IOException {
    this.ensureOpen();
    // Clamps the skip to the remaining count, e.g. a request for 10 with 4 remaining moves the
    // position by 4 and returns 4.
    final int skipped = (int) Math.min(this.buffer.remaining(), n);
    this.buffer.position(this.buffer.position() + skipped);
    return skipped;
  }

  private void ensureOpen() throws IOException {
    if (this.buffer == null) {
      throw new IOException();
    }
  }
}

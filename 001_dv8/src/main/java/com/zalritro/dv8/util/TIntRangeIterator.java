package com.zalritro.dv8.util;

import gnu.trove.iterator.TIntIterator;

import java.util.NoSuchElementException;

/**
 * Integer iterator over range of values.
 */
public class TIntRangeIterator implements TIntIterator {
  private int value;
  private int stop;

  /**
   * Constructs {@code TIntRangeIterator} instance over a range of {@code int} values.
   *
   * @param start starting value, inclusive
   * @param stop  ending value, exclusive
   */
  public TIntRangeIterator(final int start, final int stop) {
    // The stop value is excluded, so (2, 5) yields 2, 3, 4, and any start >= stop yields nothing.
    this.value = start;
    this.stop = stop;
  }

  /**
   * Determines if range has additional values.
   *
   * @return {@code true} if range has additional values, {@code false} otherwise
   */
  public boolean hasNext() {
    if (value < stop) {
      return true;
    }
    return false;
  }

  /**
   * Unsupported operation.
   */
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * @return Obtains,and then increments, next datum.
   */
  public int next() {
    if (hasNext()) {
      // Returns the current value, then advances. Because hasNext is checked first, value stops at
      // stop and cannot overflow even when stop is Integer.MAX_VALUE.
      return value++;
    } else {
      throw new NoSuchElementException();
    }
  }

}

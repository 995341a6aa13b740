package com.zalritro.dv8.util;

/**
 * Specifies the status of a discovered interval.
 */
public enum IntervalResult {

  /**
   * No intervals discovered.
   */
  NONE {
    // combine is order-independent. NONE is the identity and BOTH absorbs everything; START with
    // END gives BOTH, and either with itself stays unchanged.
    @Override
    IntervalResult combine(final IntervalResult other) {
      return other;
    }
  },
  /**
   * Matching interval only discovered starting at interval start.
   */
  START {
    @Override
    IntervalResult combine(final IntervalResult other) {
      if ((other == END) || (other == BOTH)) {
        return BOTH;
      }

      return this;
    }
  },
  /**
   * Matching interval only discovered ending at interval end minus one.
   */
  END {
    @Override
    IntervalResult combine(final IntervalResult other) {
      if ((other == START) || (other == BOTH)) {
        return BOTH;
      }

      return this;
    }
  },
  /**
   * Matching intervals discovered at both interval start and end minus one.
   */
  BOTH {
    @Override
    IntervalResult combine(final IntervalResult other) {
      return this;
    }
  };

  /**
   * Gets set of combined results.
   *
   * @param other other interval result value
   * @return set of combined results
   */
  abstract IntervalResult combine(final IntervalResult other);
}

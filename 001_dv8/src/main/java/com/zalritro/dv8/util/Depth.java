package com.zalritro.dv8.util;

/**
 * Specifies methods for supporting a depth attribute.
 */
public interface Depth {
  /**
   * Gets depth attribute.
   *
   * @return depth attribute
   */
  int getDepth();

  /**
   * Specifies depth attribute.
   *
   * @param depth depth attribute
   */
  void setDepth(final int depth);
}

package com.zalritro.dv8.util;

/**
 * Specifies interface for named types.
 */
public interface Named {
  /**
   * Gets instance name specified by implementing types.
   *
   * @return instance name
   */
  String getName();
}

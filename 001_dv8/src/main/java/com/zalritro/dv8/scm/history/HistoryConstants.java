package com.zalritro.dv8.scm.history;

/**
 * Constants dealing with history dataModel.
 */
public final class HistoryConstants {
  /**
   * Default maximum number of cochange files.
   */
  public static final int DEFAULT_MAX_COCHANGE_COUNT = 30;

  /**
   * Namespace (XMLNS) for default namespace of history XML documents.
   */
  public static final String HISTORY_XMLNS = "http://dv8.zalritro.com/xml/scm/history";

  /**
   * Suppress default constructor for a utility class.
   */
  private HistoryConstants() {
  }
}

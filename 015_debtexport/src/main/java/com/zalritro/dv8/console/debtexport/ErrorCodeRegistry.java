package com.zalritro.dv8.console.debtexport;

import com.zalritro.dv8.ErrorCode;

/**
 * Error Code Registry for Debt Export module.
 *
 */
public enum ErrorCodeRegistry implements ErrorCode {

  /**
   * The directory is not proper.
   */
  ARCHISSUE_DIRECTORY_NOT_FOUND("directory.not.found", "Arch issue directory '${file}' not found."),
  /**
   * Arch issue directory not specified.
   */
  MISSING_ISSUE_DIRECTORY("missing.archissue.directory", "Missing the archissue directory."),
  /**
   * DSM directory not specified.
   */
  MISSING_DSM_DIRECTORY("missing.dsm.directory", "Missing the dsm directory."),
  /**
   * Invalid filter pattern.
   */
  INVALID_PATTERN_SYNTAX("invalid.pattern.syntax", "Invalid pattern syntax."),
  /**
   * File not found.
   */
  FILE_NOT_FOUND("file.not.found", "Project file not found"),
  /**
   * The index file is missing.
   */
  INDEX_FILE_NOT_FOUND("index.file.not.found", "Index file '${file}' not found"),
  /**
   * File exception.
   */
  FILE_READ_ERROR("file.read.error", "Error reading measure list file."),

  UNABLE_TO_OPEN_OUTPUT_FILE("unable.open.output.file", "Unable to open the output '${file}'."),
  ;

  /** Prefix of error code. */
  public static final String PREFIX = "com.zalritro.dv8.convert.debt-export.";
  public static final String FILE_ARG = "file";

  private String code;
  private final String defaultMessage;

  /**
   * Constructor.
   */
  private ErrorCodeRegistry(final String code, final String message) {
    this.code = PREFIX + code;
    this.defaultMessage = message;
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public String getCodePrefix() {
    return PREFIX;
  }

  @Override
  public String getDefaultMessage() {
    return defaultMessage;
  }

}

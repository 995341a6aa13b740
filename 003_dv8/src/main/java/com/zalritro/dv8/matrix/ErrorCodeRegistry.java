package com.zalritro.dv8.matrix;

import com.zalritro.dv8.ErrorCode;

/**
 * Standard error codes for the Matrix component
 */
public enum ErrorCodeRegistry implements ErrorCode {
    /**
     * The target matrix size exceeds the size limit.
     * Arguments:
     * <ol>
     * <li>The matrix size
     * <li>The limit
     * </ol>
     */
    EXCEED_MATRIX_SIZE_LIMIT("exceed.matrix.size.limit",
            "The target matrix size ${size} exceeds the ${limit} size limit."),
    /**
     * Specified matrix file not found.
     * <ol>
     * <li>File name
     * </ol>
     */
    FILE_NOT_FOUND("file.not.found",
            "Matrix file '${file}' not found."),
    /**
     * Unable to read matrix file.
     */
    FILE_READ_ERROR("file.read.error",
            "Error reading matrix file."),
    /**
     * Unable to initialize matrix file I/O.
     */
    INITIALIZATION_ERROR("initialization.error",
            "Unable to initialize matrix file I/O services."),
    /**
     * The matrix file is in the wrong format.
     */
    INVALID_FILE_FORMAT("invalid.file.format",
            "Invalid matrix file format."),
    /**
     * DevIATE licensing restricts the number of variables in a matrix to no greater
     * than some specified value.
     * Arguments:
     * <ol>
     *     <li>Allowed matrix size
     *     <li>Actual matrix size
     * </ol>
     */
    MATRIX_SIZE_LIMIT_RESTRICTION("size.limit.restrict",
        "License restricts matrices to ${allowedSize} variables, but found ${actualSize}."),
    /**
     * Unable to serialize matrix object.
     */
    SERIALIZATION_ERROR("serialization.error",
            "Unable to save matrix file."),
    /**
     * Unable to open the output file.
     * <ol>
     * <li>File name
     * </ol>
     */
    UNABLE_TO_OPEN_OUTPUT_FILE("unable.open.output.file",
        "Unable to open matrix file for writing '${file}'"),
    /**
     * Unsupported matrix file version.
     * Arguments:
     * <ol>
     *     <li>Version
     * </ol>
     */
    UNSUPPORTED_FILE_VERSION("unsupported.file.version",
        "Unsupported matrix file version '${version}'."),
    /**
     * Unmapped dependency types.
     * <ol>
     * <li>The type names
     * </ol>
     */
    UNMAPPED_DEPENDENCY_TYPES("unmapped.depend.types",
        "Unmapped dependency types ${types}."),
    /**
     * Cannot have absolutely no variables in a matrix
     */
    MATRIX_SIZE_ZERO("matrix.size.zero",
        "Cannot have a matrix with no variables."),
    /**
     * Dependency mapping reference File not found.
     */
    DEPENDENCY_MAP_FILE_NOT_FOUND("depend.map.file.not.found",
        "Dependency type mapping file '${file}' not found."),
    /**
     * Error reading dependency mapping file.
     */
    DEPENDENCY_MAP_READ_ERROR("depend.map.read.error",
        "Error reading dependency type mapping file '${file}'."),
    /**
     * Unsupported dependency type.
     */
    DEPENDENCY_TYPE_ERROR("depend.type.error",
        "Unsupported dependency type '${file}'.");

    /**
     * The error-code prefix
     */
    public static final String PREFIX = "com.zalritro.dv8.matrix.";

    /**
     * The argument key for file names
     */
    public static final String FILE_ARG = "file";

    /**
     * The argument key for matrix size
     */
    public static final String SIZE_ARG = "size";

    /**
     * The argument key for specified limits
     */
    public static final String LIMIT_ARG = "limit";

    /**
     * The argument key for version numbers
     */
    public static final String VERSION_ARG = "version";

    /**
     * The argument for unmapped dependency types.
     */
    public static final String DEPENDENCY_TYPES_ARG = "types";

    /**
     * Stored with PREFIX already applied; getCode returns it as is.
     */
    private final String code;

    /**
     * The ${...} names in these templates match the argument keys; for example, the export service
     * passes "file" for ${file}.
     */
    private final String defaultMessage;

    /**
     * Each constant builds its full code once, when the enum is loaded; the message is kept
     * verbatim.
     */
    ErrorCodeRegistry(
            String code,
            String message
    )
    {
        // Example: FILE_NOT_FOUND gets the code "com.zalritro.dv8.matrix.file.not.found".
        this.code = PREFIX + code;
        this.defaultMessage = message;
    }

    @Override
    public String getCode()
    {
        return code;
    }

    @Override
    public String getCodePrefix()
    {
        // Same value for every constant; each getCode() result starts with it.
        return PREFIX;
    }

    @Override
    public String getDefaultMessage()
    {
        return defaultMessage;
    }
}

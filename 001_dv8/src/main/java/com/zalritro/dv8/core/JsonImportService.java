/*
 * Declares loading the file at a Path into a map keyed by strings.
 */
package com.zalritro.dv8.core;

import java.nio.file.Path;
import java.util.Map;

public interface JsonImportService {
    Map<String, Object> load(final Path path);
}

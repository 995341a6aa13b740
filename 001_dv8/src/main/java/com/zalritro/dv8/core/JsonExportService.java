/*
 * Declares saving an object either to a Writer or to a Path, plus a Path-based variant that
 * returns a Path.
 */
package com.zalritro.dv8.core;

import java.io.Writer;
import java.nio.file.Path;

public interface JsonExportService {
    void save(Object data, Writer writer);
    void save(Object data, Path path);
    Path saveWithExtension(Object data, Path path);
}

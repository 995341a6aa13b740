/*
 * Contract for writing a report to a file, either at the given path or at a path the
 * implementation returns.
 */
package com.zalritro.dv8.archreport.service;

import com.zalritro.dv8.archreport.model.ArchReport;

import java.nio.file.Path;

public interface ArchReportDocumentService {
    void save(ArchReport report, Path outputFile);
    Path saveWithExtension(ArchReport report, Path path);
}

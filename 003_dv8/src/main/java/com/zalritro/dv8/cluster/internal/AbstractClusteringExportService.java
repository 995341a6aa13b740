package com.zalritro.dv8.cluster.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringExportService;
import com.zalritro.dv8.cluster.ErrorCodeRegistry;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for common functionality used for Clustering export.
 */
public abstract class AbstractClusteringExportService implements ClusteringExportService {

    private static final Logger logger = LogManager.getLogger(AbstractClusteringExportService.class);

    @Override
    public void save(Clustering root, Path file) {
        // A null name means the exporters write no name field or attribute.
        this.save(null, root, file);
    }

    @Override
    public void save(Clustering root, Writer writer) {
        this.save(null, root, writer);
    }

    @Override
    public void save(String name, Clustering root, Path file) {
        // CREATE with TRUNCATE_EXISTING overwrites an existing file from the start, so a shorter
        // export leaves no stale tail. The writer is closed here once the inner save returns.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            this.save(name, root, writer);
        }
        catch (IOException ex) {
            // Only I/O failures from opening, flushing on close or closing the file land here;
            // exceptions thrown by the inner save pass through unchanged.
            logger.warn("Unable to export clustering", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR, ex);
        }
    }

    /**
     * Saves the clustering in the given file, appending the suffix to the file
     * name if it is not already there.
     *
     * @param suffix - the suffix that needs to be added
     * @param name - The name of the clustering to save. This is stored in the
     * file.
     * @param root - The root clustering object. Since this is just a normal
     * ClusterGroup the save implementation will just iterate over all the nested
     * children.
     * @param file - destination file. Must not be <code>null</code>.
     * @return path of the saved file
     */
    protected Path save(String suffix, String name, Clustering root, Path file) {

        Path outputFile = file;
        try {
            // Parent directories are created for the path as given; the suffixed sibling shares
            // the same parent.
            FilePathUtils.ensureParentPathExist(file);
            // Only the path is lowercased, so the suffix must be lowercase: with ".json",
            // "out.JSON" is kept as is and "out" becomes "out.json".
            if (!file.toString().toLowerCase().endsWith(suffix)) {
                outputFile = file.resolveSibling(file.getFileName() + suffix);
            }
        }
        catch (IOException ex) {
            logger.warn("Unable to create directory", ex);
            // outputFile still equals file here, because the only throwing call runs before it is
            // reassigned.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ex, ErrorCodeRegistry.FILE_ARG, outputFile.toString());
        }

        this.save(name, root, outputFile);
        return outputFile;
    }
}

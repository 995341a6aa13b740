package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixExportService;
import com.zalritro.dv8.matrix.ErrorCodeRegistry;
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
 * A common class for dependency matrix exporters.
 * <p>
 * The derived class should override the {@link #save(String, DependencyMatrix, Writer)} method as this is the
 * most common use case.
 *
 */
public abstract class AbstractDependencyMatrixExportService<V> implements DependencyMatrixExportService<V>
{
    private static final Logger logger = LogManager.getLogger(AbstractDependencyMatrixExportService.class);

    @Override
    public void save(DependencyMatrix<V> matrix, Path path)
    {
        // A null name means the matrix is written without a name.
        save(null, matrix, path);
    }

    @Override
    public void save(DependencyMatrix<V> matrix, Writer out)
    {
        save(null, matrix, out);
    }

    /**
     * Implemented using {@link #save(String, DependencyMatrix, Writer)}.
     *
     * @param name   The (optional) name of the matrix. Can be null if none.
     * @param matrix The matrix to export.
     * @param path   The path / file to save the matrix as.
     */
    @Override
    public void save(String name, DependencyMatrix<V> matrix, Path path)
    {
        // With TRUNCATE_EXISTING, an existing file is rewritten from the start, so no old bytes
        // remain; try-with-resources closes the writer even if save throws.
        try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))
        {
            save(name, matrix, out);
        }
        catch (IOException ex)
        {
            logger.warn("Unable to export matrix", ex);
            // Write and close failures are logged, then rethrown as SERIALIZATION_ERROR.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR, ex);
        }
    }

    /**
     * Ensures that a file name contains the specified extension and saves the matrix there.
     *
     * @param extension The extension to use
     * @param name The name of the matrix
     * @param matrix The matrix to export
     * @param path The matrix file to use
     * @return The new file path
     */
    protected Path save(String extension, String name, DependencyMatrix<V> matrix, Path path)
    {
        // The extension is appended only when the path does not already end with it.
        Path outputPath = path;
        try
        {
            FilePathUtils.ensureParentPathExist(path);
            // The path is compared in lower case, so the extension must be given in lower case to
            // match. Example: "out/m" with ".json" becomes "out/m.json", and "out/M.JSON" is kept.
            if (!path.toString().toLowerCase().endsWith(extension))
            {
                outputPath = path.resolveSibling(path.getFileName() + extension);
            }
        }
        catch (IOException ex)
        {
            // Creation error
            logger.warn("Unable to create directory", ex);
            // If directory creation fails, outputPath is still the path as given, without the
            // extension.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ex, "file", outputPath.toString());
        }
        // This runs outside the try, so a failure to write surfaces as SERIALIZATION_ERROR, not
        // UNABLE_TO_OPEN_OUTPUT_FILE.
        save(name, matrix, outputPath);
        return outputPath;
    }
}

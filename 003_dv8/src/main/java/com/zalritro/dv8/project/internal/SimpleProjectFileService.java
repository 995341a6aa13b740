/*
 * Reads and writes SimpleProject data as JSON files through one Jackson ObjectMapper per service
 * instance. load parses a file into a SimpleProject, and save writes any Project over the given
 * path. saveWithExtension first makes sure the parent directory exists and appends .dv8-proj when
 * that extension is missing, then delegates to save. Every I/O failure is logged and rethrown as
 * an exception built from an ErrorCodeRegistry code.
 */
package com.zalritro.dv8.project.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.project.ErrorCodeRegistry;
import com.zalritro.dv8.project.Project;
import com.zalritro.dv8.project.ProjectFileService;
import com.zalritro.dv8.util.FilePathUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.core")
public class SimpleProjectFileService implements ProjectFileService {
    private final static Logger logger = LogManager.getLogger(SimpleProjectFileService.class);
    public static final String DEFAULT_EXTENSION = ".dv8-proj";

    // Json parser, used to read and write project files
    private final ObjectMapper JSON_MAPPER;

    public SimpleProjectFileService() {
        this.JSON_MAPPER = new ObjectMapper();
    }

    @Override
    public SimpleProject load(final Path filePath) {
        try (InputStream inputStream = Files.newInputStream(filePath)) {
            // Jackson parse errors are IOExceptions too, so a malformed file ends in
            // FILE_READ_ERROR just as a missing one does.
            return this.JSON_MAPPER.readValue(inputStream, SimpleProject.class);
        } catch (final IOException ioe) {
            logger.error("Failed to open project", ioe);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ioe, "file", filePath.toString());
        }
    }

    @Override
    public Path saveWithExtension(final Project project, final Path filePath) {
        // copy the reference to return the actual path used for saving.
        Path savePath = filePath;

        try {
            FilePathUtils.ensureParentPathExist(filePath);
            // The check ignores case: out/demo becomes out/demo.dv8-proj, out/demo.json becomes
            // out/demo.json.dv8-proj, and out/DEMO.DV8-PROJ is kept as is.
            if (!filePath.toString().toLowerCase().endsWith(DEFAULT_EXTENSION)) {
                savePath = filePath.resolveSibling(filePath.getFileName() + DEFAULT_EXTENSION);
            }
        } catch (IOException ioe) {
            logger.warn("Unable to create directory", ioe);
            // Only directory creation throws here, so savePath still equals filePath in this
            // message.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ioe, "file", savePath.toString());
        }

        save(project, savePath);

        return savePath;
    }

    @Override
    public void save(final Project project, final Path filePath) {
        // TRUNCATE_EXISTING drops old content, so a shorter project cannot leave trailing bytes
        // from an earlier save; any failure, including opening the file, becomes
        // SERIALIZATION_ERROR.
        try (BufferedWriter bufferedWriter = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // Serialize the project to JSON and save to the file
            this.JSON_MAPPER.writeValue(bufferedWriter, project);
        } catch (final IOException ioe) {
            logger.warn("Unable to save project", ioe);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR, ioe);
        }
    }
}

/*
 * Renders report values into an HTML template, loaded as a class resource, with Thymeleaf and
 * writes the result to a path. save puts every hash value and every table value into a Thymeleaf
 * context under its own key. Keyed maps from setTableHashValue are not passed on. The template is
 * read whole into a string and processed by an engine with a string resolver in HTML mode.
 * saveWithExtension works like the Word service's, using the html extension.
 */
package com.zalritro.dv8.archreport.service;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.archreport.ErrorCodeRegistry;
import com.zalritro.dv8.archreport.model.ArchReport;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.StringTemplateResolver;

public class ArchReportWebFileService implements ArchReportDocumentService {
    private static final Logger logger = LogManager.getLogger(ArchReportWebFileService.class);
    private static final String EXTENSION_NAME = "html";
    private static final String FILE_EXTENSION = "." + EXTENSION_NAME;
    private static final String TEMPLATE_HTML_FILE = "template.html";

    @Override
    public void save(final ArchReport report, final Path path) {
        final Context context = new Context();
        report.getHashValueKeys().stream().forEach(key -> context.setVariable(key, report.getHashValue(key)));
        // Tables enter the context as lists of rows, so template expressions can iterate rows and
        // cells. A table key equal to a hash key overwrites that variable.
        report.getTableValueKeys().stream().forEach(key -> context.setVariable(key, report.getTableValue(key)));

        buildWebDocument(path, context);
    }

    private void buildWebDocument(final Path path, final Context context) {
        // No charset is given to the reader or writer, so both use the platform default charset.
        try (InputStream templateStream = ArchReportWebFileService.class.getResourceAsStream(TEMPLATE_HTML_FILE);
             BufferedReader reader = new BufferedReader(new InputStreamReader(templateStream));
             OutputStream outputStream = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream))) {
            final StringBuilder htmlTemplate = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so each template line is re-terminated with a newline.
                // Text relying on line breaks, such as a // comment in inline script, stays on its own
                // line.
                htmlTemplate.append(line).append('\n');
            }
            // A new engine and resolver are built on every save, and the string resolver treats
            // the passed text itself as the template.
            final TemplateEngine templateEngine = new TemplateEngine();
            final StringTemplateResolver templateResolver = new StringTemplateResolver();
            templateResolver.setTemplateMode(TemplateMode.HTML);

            templateEngine.setTemplateResolver(templateResolver);
            // Output goes through the buffered writer, which is flushed and closed when the try
            // block ends.
            templateEngine.process(htmlTemplate.toString(), context, writer);
        } catch (IOException e) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_WRITE_ERROR, e);
        }
    }

    @Override
    public Path saveWithExtension(ArchReport report, Path path) {
        Path outPath = path;
        try {
            FilePathUtils.ensureParentPathExist(path);
            // The check ignores case, so page.HTML is kept and page becomes page.html.
            if (!path.toString().toLowerCase().endsWith(FILE_EXTENSION)) {
                outPath = path.resolveSibling(String.format("%s%s", path.getFileName(), FILE_EXTENSION));
            }
        } catch (final IOException e) {
            logger.warn("Unable to create directory", e);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_WRITE_ERROR, e);
        }
        this.save(report, outPath);
        return outPath;
    }
}

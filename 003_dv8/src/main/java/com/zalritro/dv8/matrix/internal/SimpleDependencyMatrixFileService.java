/*
 * Serializes dependency matrices with String variables to a binary stream or file, and reads them
 * back. Loading checks the fixed header, reads the major and minor version bytes, and picks the
 * parser whose version string equals "major.minor". It then reads the size and the compression
 * flag, and lets that parser read the body, through GZIP when the flag is set. Saving always uses
 * the parser registered under "3.0", writes the same prefix, and compresses according to the
 * instance setting. IOExceptions become DeviateExceptionBuilder errors with ErrorCodeRegistry
 * codes.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.io.CompactDataInputStream;
import com.zalritro.dv8.io.CompactDataOutputStream;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.ErrorCodeRegistry;
import com.zalritro.dv8.matrix.internal.simpleparser.AbstractSimpleDependencyMatrixParser;
import com.zalritro.dv8.matrix.internal.simpleparser.v20.SimpleDependencyMatrixParser;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link DependencyMatrixFileService}.
 * <p>
 * Serialization format uses {@link CompactDataInputStream} and {@link CompactDataOutputStream}.
 * <p>
 * GZIP compression is used with default behavior.
 * <p>
 * File extension is <code>.dv8-dsm</code>.
 * <p>
 * File format version 3.0:
 * <pre>
 * [8     bytes]   FILE_HEADER {100, 118, 56, 100, 101, 112, 109, 120}
 * [1     byte]    Major Version
 * [1     byte]    Minor Version
 * [4     bytes]   Matrix Size
 * [1     byte]    Compression flag
 * [varies]        Matrix data, written by the parser of the version
 * </pre>
 *
 */
@Service
@Licensed("dv8.core")
public class SimpleDependencyMatrixFileService implements DependencyMatrixFileService<String> {
    /**
     * Keyed by each parser's getVersionString(), which must match the "major.minor" text built in
     * getMatrixParser for a file to be readable.
     */
    @SuppressWarnings("serial")
    private final static Map<String, AbstractSimpleDependencyMatrixParser> matrixParsers = new HashMap<>() {{
        AbstractSimpleDependencyMatrixParser parser = new SimpleDependencyMatrixParser();
        put (parser.getVersionString(), parser);
        parser = new com.zalritro.dv8.matrix.internal.simpleparser.v30.SimpleDependencyMatrixParser();
        put (parser.getVersionString(), parser);
    }};

    /**
     * Written at the start of every saved file and compared byte for byte on load.
     */
    final static byte[] FILE_HEADER = new byte[] {100, 118, 56, 100, 101, 112, 109, 120};

    private static final String EXTENSION_NAME = "dv8-dsm";
    private static final String FILE_EXTENSION = "." + EXTENSION_NAME;

    /**
     * Turns a signed byte into its unsigned value 0 to 255 before it is folded into the logged
     * header value.
     */
    private static final int BYTE_MASK = 0xFF;
    private static final int BUFFER_SIZE = 4096;
    private static final Logger logger = LogManager.getLogger(SimpleDependencyMatrixFileService.class);

    private final boolean compressing;
    /**
     * Must be a key of matrixParsers, because save looks up its parser with it.
     */
    private static final String DEFAULT_OUTPUT_VERSION = "3.0";
    
    public SimpleDependencyMatrixFileService() {
        // Compression is on unless the other constructor is given false.
        this(true);
    }
    
    public SimpleDependencyMatrixFileService(boolean compressing) {
        this.compressing = compressing;
    }
    
    public boolean isCompressing() {
        return compressing;
    }

    @Override
    public DependencyMatrix<String> load(Path path) {
        // The try-with-resources closes the file after load(InputStream) has read it; any
        // IOException here is reported as FILE_NOT_FOUND.
        try (final InputStream in = buffer(Files.newInputStream(path, StandardOpenOption.READ))) {
                return load(in);
        } catch (IOException e) {
            throw DeviateExceptionBuilder
                    .build(ErrorCodeRegistry.FILE_NOT_FOUND, e, "file", path.toString());
        }
    }

    BufferedInputStream buffer(InputStream in) throws IOException {
        return new BufferedInputStream(in);
    }

    @Override
    public DependencyMatrix<String> load(InputStream in) {
        try {
            final DataInputStream ds = openDataInputStream(in);
            final AbstractSimpleDependencyMatrixParser parser = getMatrixParser(ds);
            final int size = ds.readInt();
            // Size and flag are read uncompressed, before any GZIP wrapping, matching the order in
            // which save writes them.
            boolean compressed = ds.readBoolean();
            InputStream input = ds;
            if (compressed) {
                // The GZIP stream reads from the same DataInputStream, so the compressed body
                // starts right after the flag byte.
                input = new GZIPInputStream(ds, BUFFER_SIZE);
            }
            return parser.readMatrix(new CompactDataInputStream(input), size);
        } catch (IOException e) {
            throw DeviateExceptionBuilder
                    .build(ErrorCodeRegistry.INVALID_FILE_FORMAT, e);
        }
    }

    @Override
    public boolean isValidMatrixFile(Path path) {
        return FilePathUtils.isExtension(path, EXTENSION_NAME);
    }

    DataInputStream openDataInputStream(InputStream in) throws IOException {
        return new DataInputStream(in);
    }

    private AbstractSimpleDependencyMatrixParser getMatrixParser(DataInputStream ds) throws IOException {
        byte[] header = new byte[FILE_HEADER.length];
        // Reading stops only when eight bytes arrive or the stream ends; fewer than eight bytes
        // is treated as an invalid header.
        int n = ds.readNBytes(header, 0, header.length);
        if (n != FILE_HEADER.length || !Arrays.equals(FILE_HEADER, header)) {
            // Folds the header bytes into one int, shifting eight bits per byte, only for the
            // warning message.
            int val = 0;
            for (byte b : header) {
                val <<= 8;
                val |= b & BYTE_MASK;
            }
            logger.warn ("Invalid file header: {}", val);
            throw DeviateExceptionBuilder
                    .build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
        }
        // read() returns -1 at end of stream, which yields a version string such as "-1.-1" that
        // no parser has, so a truncated file is reported as an unsupported version.
        int major = ds.read();
        int minor = ds.read();
        String externalVersion = major + "." + minor;
        if (!matrixParsers.containsKey(externalVersion)) {
            logger.warn ("Unsupported file version {}", externalVersion);
            throw DeviateExceptionBuilder
                    .build(ErrorCodeRegistry.UNSUPPORTED_FILE_VERSION, "version", externalVersion);
        }
        
        return matrixParsers.get(externalVersion);
    }

    @Override
    public void save(DependencyMatrix<String> matrix, Path path)  {
        // CREATE with TRUNCATE_EXISTING replaces any existing file completely rather than
        // overwriting only its start.
        try (final OutputStream out = buffer(Files.newOutputStream(path, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))){
            save(matrix, out);
        } catch (IOException e) {
            throw DeviateExceptionBuilder
                    .build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, e,
                            "file", path.toString());
        }
    }

    @Override
    public void save(DependencyMatrix<String> matrix, OutputStream out) {
        try {
            final AbstractSimpleDependencyMatrixParser parser = matrixParsers.get(DEFAULT_OUTPUT_VERSION);
            DataOutputStream ds = openDataOutputStream(out);

            // Field order here must mirror load: header, major, minor, size, compression flag,
            // then the body.
            ds.write(FILE_HEADER);
            ds.write(parser.getMajorVersion());
            ds.write(parser.getMinorVersion());
            ds.writeInt(matrix.getSize());
            // Stored in the file so that load can tell whether to decompress, whatever setting the
            // loading instance has.
            ds.writeBoolean(compressing);
            OutputStream output = ds;
            GZIPOutputStream zip = null;
            if (compressing) {
                zip = new GZIPOutputStream(ds, BUFFER_SIZE);
                output = zip;
            }
            parser.saveMatrix(new CompactDataOutputStream(output), matrix);

            // should not close the data stream
            if (compressing) {
                // finish() writes the remaining compressed data and the GZIP trailer without
                // closing the stream underneath.
                zip.finish();
            }
            // Pushes any bytes held by the data stream out to the caller's stream; the caller
            // still owns it and closes it.
            ds.flush();
        } catch (IOException e) {
            throw DeviateExceptionBuilder
            .build(ErrorCodeRegistry.SERIALIZATION_ERROR, e);
        }
    }

    @Override
    public Path saveWithExtension(DependencyMatrix<String> matrix, Path path) {
        Path outputPath = path;
        try {
            FilePathUtils.ensureParentPathExist(path);
            // The check ignores case, so "m.DV8-DSM" is kept as given while "matrix" becomes
            // "matrix.dv8-dsm" in the same directory.
            if (!path.toString().toLowerCase().endsWith(FILE_EXTENSION)) {
                outputPath = path.resolveSibling(path.getFileName() + FILE_EXTENSION);
            }
        } catch (IOException e) {
            // outputPath is still the given path here, because the extension is added only after
            // the parent directory exists.
            logger.warn("Unable to create directory", e);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE,
                    e, "file", outputPath.toString());
        }

        this.save(matrix, outputPath);
        return outputPath;
    }

    @Override
    public String getFileExtension() {
        return FILE_EXTENSION;
    }

    /**
     * Package-private factory methods; every load and save creates its streams through these.
     */
    BufferedOutputStream buffer(OutputStream out) throws IOException {
        return new BufferedOutputStream(out);
    }

    DataOutputStream openDataOutputStream(OutputStream out) throws IOException {
        return new DataOutputStream(out);
    }
}

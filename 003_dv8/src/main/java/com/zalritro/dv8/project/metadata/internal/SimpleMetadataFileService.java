/*
 * Reads and writes a map of named metadata values in a binary layout: an eight-byte header, one
 * byte each for major and minor version, a four-byte entry count and a compression flag, then the
 * entries, gzipped when flagged. Each entry is a key, a presence flag and, for non-null values,
 * the value's simple class name and its converter payload. save and load mirror each other field
 * by field, and the shared CONVERTER table decides which value types can cross in either
 * direction.
 */
package com.zalritro.dv8.project.metadata.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.io.CompactDataInputStream;
import com.zalritro.dv8.io.CompactDataOutputStream;
import com.zalritro.dv8.project.metadata.ErrorCodeRegistry;
import com.zalritro.dv8.project.metadata.MetadataFileService;
import com.zalritro.dv8.project.metadata.converter.BooleanMetadataConverter;
import com.zalritro.dv8.project.metadata.converter.DoubleMetadataConverter;
import com.zalritro.dv8.project.metadata.converter.IntegerMetadataConverter;
import com.zalritro.dv8.project.metadata.converter.MetadataConverter;
import com.zalritro.dv8.project.metadata.converter.StringMetadataConverter;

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

public class SimpleMetadataFileService implements MetadataFileService {

	static final byte[] FILE_HEADER = new byte[] { 'd', 'v', '8', '-', 'm', 'e', 't', 'a' };
	private static final int MAJOR_VERSION = 2;
	private static final int MINOR_VERSION = 0;
	private static final int BYTE_MASK = 0xFF;
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Fixed per instance and written into every saved file, so load follows the file's own flag,
	 * not this field.
	 */
	private final boolean compressing;
	private static final Logger logger = LogManager.getLogger(SimpleMetadataFileService.class);
	/**
	 * Shared by every instance; its keys must equal the getSimpleName() text saveMetadata writes,
	 * since readMetadata looks converters up by that exact string.
	 */
	protected final static Map<String, MetadataConverter<?>> CONVERTER;

	static {
		final Map<String, MetadataConverter<?>> converter = new HashMap<>();

		final IntegerMetadataConverter integerConverter = new IntegerMetadataConverter();
		final StringMetadataConverter stringConverter = new StringMetadataConverter();
		final DoubleMetadataConverter doubleConverter = new DoubleMetadataConverter();
		final BooleanMetadataConverter booleanConverter = new BooleanMetadataConverter();

		converter.put(Integer.class.getSimpleName(), integerConverter);
		converter.put(String.class.getSimpleName(), stringConverter);
		converter.put(Double.class.getSimpleName(), doubleConverter);
		converter.put(Boolean.class.getSimpleName(), booleanConverter);

		CONVERTER = converter;
	}

	public SimpleMetadataFileService() {
		this(true);
	}

	public SimpleMetadataFileService(final boolean compressing) {
		super();
		this.compressing = compressing;
	}

	@Override
	public int getMajorVersion() {
		return MAJOR_VERSION;
	}

	@Override
	public int getMinorVersion() {
		return MINOR_VERSION;
	}

	@Override
	public Map<String, Object> load(final Path path) {
		try (final InputStream in = buffer(Files.newInputStream(path, StandardOpenOption.READ))) {
			return load(in);
		} catch (final IOException ex) {
			// load(InputStream) turns its own read errors into exceptions, so only failures
			// opening or closing the file land here, all reported as FILE_NOT_FOUND.
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_NOT_FOUND, ex, ErrorCodeRegistry.FILE_ARG, path.toString());
		}
	}

	@Override
	public Map<String, Object> load(final InputStream in) {
		// The caller keeps ownership of in. The entry count sits before the compression flag and
		// outside any gzip data.
		try {
			final DataInputStream ds = openDataInputStream(in);

			parseFileHeader(ds);
			final int size = ds.readInt();

			final boolean compressed = ds.readBoolean();
			InputStream metaStrm = ds;
			if (compressed) {
				// GZIPInputStream reads the gzip header in its constructor, so a file flagged
				// compressed but holding plain data fails here as INVALID_FILE_FORMAT.
				metaStrm = new GZIPInputStream(ds, BUFFER_SIZE);
			}

			return readMetadata(new CompactDataInputStream(metaStrm), size);
		} catch (final IOException ex) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT, ex);
		}
	}

	private int parseFileHeader(final DataInputStream ds) throws IOException {
		final byte[] header = new byte[FILE_HEADER.length];

		// Reads until the header is filled or the stream ends; a short read is rejected the same way
		// as wrong bytes.
		final int n = ds.readNBytes(header, 0, header.length);
		if ((n != FILE_HEADER.length) || (Arrays.equals(FILE_HEADER, header) == false)) {
			// Packs the bytes big-endian into a 32-bit int, so only the last four survive;
			// positions past a short read stay zero.
			int val = 0;
			for (final byte b : header) {
				val <<= 8;
				val |= (b & BYTE_MASK);
			}
			logger.warn("Invalid file header: {}", val);
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
		}

		// read() returns -1 at end of stream, which fails the major check and is reported as
		// version -1.-1.
		final int major = ds.read();
		final int minor = ds.read();
		if (isVersionSupported(major, minor) == false) {
			final StringBuilder b = new StringBuilder();
			b.append(major).append('.').append(minor);
			final String externalVersion = b.toString();
			logger.warn("Unsupported file version {}", externalVersion);
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNSUPPORTED_FILE_VERSION, ErrorCodeRegistry.VERSION_ARG, externalVersion);
		}

		return (major << 8) | minor;
	}

	private Map<String, Object> readMetadata(final CompactDataInputStream ds, final int size) throws IOException {
		final Map<String, Object> metadata = new HashMap<>();
		MetadataConverter<?> converter;
		// A zero or negative count yields an empty map; a repeated key keeps the value read last.
		for (int i = 0; i < size; ++i) {
			// key
			final String key = ds.readUTF();

			// value
			Object value = null;
			final boolean hasValue = ds.readBoolean();
			if (hasValue) {
				final String type = ds.readUTF();
				converter = CONVERTER.get(type);
				// No payload length is stored, so an unknown type leaves no way to skip its bytes
				// and the whole load fails.
				if (converter == null) {
					logger.warn("Unsupported metadata type {}", type);
					throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR);
				}
				value = converter.deserialize(ds);
			}

			metadata.put(key, value);
		}
		return metadata;
	}

	DataInputStream openDataInputStream(final InputStream in) throws IOException {
		return new DataInputStream(in);
	}

	/**
	 * @return <code>true</code> if the major version matches this service's major version
	 */
	protected boolean isVersionSupported(final int major, final int minor) {
		// The minor version is ignored, so a file marked 2.9 loads while 1.0 or 3.0 is refused;
		// subclasses can override this.
		if (major == getMajorVersion()) {
			return true;
		}
		return false;
	}

	@Override
	public void save(final Map<String, Object> metadata, final Path path) {
		// CREATE with TRUNCATE_EXISTING replaces any existing file; save(metadata, out) reports
		// its own write errors, so only opening or closing failures arrive here.
		try (final OutputStream out = buffer(Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))) {
			save(metadata, out);
		} catch (final IOException ex) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ex, ErrorCodeRegistry.FILE_ARG, path.toString());
		}
	}

	@Override
	public void save(final Map<String, Object> metadata, final OutputStream out) {
		try {
			final DataOutputStream ds = openDataOutputStream(out);

			ds.write(FILE_HEADER);
			// write(int) keeps only the low eight bits, so versions must stay within 0–255 to
			// round-trip.
			ds.write(getMajorVersion());
			ds.write(getMinorVersion());
			// The count is taken before the entries, so the map must not change during save or the
			// reader reads the wrong number of entries.
			ds.writeInt(metadata.size());

			ds.writeBoolean(compressing);
			OutputStream metaStrm = ds;
			GZIPOutputStream zip = null;
			if (compressing) {
				zip = new GZIPOutputStream(ds, BUFFER_SIZE);
				metaStrm = zip;
			}

			saveMetadata(new CompactDataOutputStream(metaStrm), metadata);
			if (compressing) {
				// finish writes the gzip trailer without closing ds; without it the reader's
				// GZIPInputStream would reach the end of the stream before the data is complete.
				zip.finish();
			}

			ds.flush();
		} catch (final IOException ex) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR, ex);
		}
	}

	private void saveMetadata(final CompactDataOutputStream ds, final Map<String, Object> metadata) throws IOException {
		for (final Map.Entry<String, Object> entry : metadata.entrySet()) {
			final String key = entry.getKey();
			final Object value = entry.getValue();

			// key
			ds.writeUTF(key);

			// value
			final boolean hasValue = value != null;
			ds.writeBoolean(hasValue);
			if (hasValue) {
				// Only values whose runtime class is named Integer, String, Double or Boolean
				// pass; a Long or Float aborts after its type name is already written.
				final String type = value.getClass().getSimpleName();
				ds.writeUTF(type);
				final MetadataConverter<?> converter = CONVERTER.get(type);
				if (converter == null) {
					logger.warn("Unsupported metadata type {}", type);
					throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR);
				}
				converter.serialize(value, ds);
			}
		}
	}

	DataOutputStream openDataOutputStream(final OutputStream out) throws IOException {
		return new DataOutputStream(out);
	}

	BufferedOutputStream buffer(final OutputStream out) throws IOException {
		return new BufferedOutputStream(out);
	}

	BufferedInputStream buffer(final InputStream in) throws IOException {
		return new BufferedInputStream(in);
	}
}

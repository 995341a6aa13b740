/*
 * Reads and writes a clustering tree as a binary stream made of a fixed header byte sequence, one
 * major and one minor version byte, a compression flag, and a payload that may be gzip-wrapped.
 * Loading checks the header and major version in parseFileHeader, then loadContent, loadEntry and
 * loadGroup recurse through the tree, reading a tag byte before each component. Saving writes the
 * same header, then drives the private ClusterComponentWriter visitor over each top-level
 * component. The visitor records the first IOException rather than throwing it, and saveContent
 * rethrows it. The Path overloads open buffered file streams and turn I/O failures into
 * DeviateExceptionBuilder errors.
 */
package com.zalritro.dv8.cluster.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.ClusterVisitor;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringFileService;
import com.zalritro.dv8.cluster.ErrorCodeRegistry;
import com.zalritro.dv8.io.CompactDataInputStream;
import com.zalritro.dv8.io.CompactDataOutputStream;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.core")
public class SimpleClusteringFileService implements ClusteringFileService {
  /**
   * save writes these bytes first, and parseFileHeader compares them byte for byte. Their length
   * sets how many bytes are read before the version bytes.
   */
  static final byte[] FILE_HEADER =
      new byte[] {(byte) 0x64, (byte) 0x76, (byte) 0x38, (byte) 0x63, (byte) 0x6c, (byte) 0x75,
          (byte) 0x73, (byte) 0x74};
  private static final String EXTENSION_NAME = "dv8-clsx";
  private static final String FILE_EXTENSION = "." + EXTENSION_NAME;
  /**
   * Written as the major version byte. isVersionSupported accepts a file only when its major
   * version matches, so a 2.5 file loads but a 3.0 file is rejected.
   */
  private static final int MAJOR_VERSION = 2;
  private static final int MINOR_VERSION = 0;
  /**
   * Treats a signed byte as unsigned when the bad header is folded into an int for logging.
   */
  private static final int BYTE_MASK = 0xFF;
  private static final int BUFFER_SIZE = 4096;
  /**
   * Tag byte that precedes each component in the payload. loadEntry dispatches on it, and any
   * other value is rejected as INVALID_FILE_FORMAT.
   */
  private static final byte CLUSTER_ITEM_TYPE = 1;
  private static final byte CLUSTER_GROUP_TYPE = 2;
  private static final Logger logger = LogManager.getLogger(SimpleClusteringFileService.class);
  /**
   * Controls only whether save gzips the payload. load follows the flag stored in the stream, so a
   * compressing service still reads uncompressed files.
   */
  private final boolean compressing;

  public SimpleClusteringFileService() {
    this(true);
  }

  public SimpleClusteringFileService(boolean isCompressing) {
    super();
    compressing = isCompressing;
  }

  /** Check whether the user can load existing file using this version of the service. */
  protected boolean isVersionSupported(int aMajor, int aMinor) {
    return (aMajor == getMajorVersion());
  }

  public int getMajorVersion() {
    return MAJOR_VERSION;
  }

  public int getMinorVersion() {
    return MINOR_VERSION;
  }

  public boolean isCompressing() {
    return compressing;
  }

  public Clustering load(Path file) {
    // NoSuchFileException is caught before IOException because it is a subclass, so a missing file
    // maps to FILE_NOT_FOUND and not FILE_READ_ERROR.
    try (InputStream in = buffer(Files.newInputStream(file, StandardOpenOption.READ))) {
      return load(in);
    } catch (NoSuchFileException e) {
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_NOT_FOUND, e, "file",
          file.toString());
    } catch (IOException e) {
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, e, "file",
          file.toString());
    }
  }

  BufferedInputStream buffer(InputStream in) throws IOException {
    return new BufferedInputStream(in);
  }

  public Clustering load(InputStream in) {
    try {
      DataInputStream ds = openDataInputStream(in);
      parseFileHeader(ds);
      // The stored flag, not this service's compressing field, decides whether the payload is
      // inflated.
      boolean isCompressed = ds.readBoolean();
      InputStream innerIn = ds;
      GZIPInputStream gz = null;

      if (isCompressed) {
        gz = new GZIPInputStream(ds, BUFFER_SIZE) {
          @Override
          public void close() {
            // Releases only the inflater; the caller's stream stays open.
            inf.end();
          }
        };
        innerIn = gz;
      }
      // The same tree parser reads either the raw data stream or the gzip stream.
      Clustering result = loadContent(new CompactDataInputStream(innerIn));
      // Releases the inflater only when one was created; the caller still owns and closes the
      // stream.
      if (gz != null) {
        gz.close();
      }
      return result;
    } catch (IOException e) {
      // Any IOException here becomes INVALID_FILE_FORMAT, including an EOFException from a stream
      // cut off in the middle of the payload.
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT, e);
    }
  }

  DataInputStream openDataInputStream(InputStream in) throws IOException {
    return new DataInputStream(in);
  }

  private int parseFileHeader(InputStream ds) throws IOException {
    // Validate the file header
    byte[] readHeader = new byte[FILE_HEADER.length];
    // Reads until the header is filled or the stream ends; a short or empty stream fails the check
    // below.
    int readHeaderCount = ds.readNBytes(readHeader, 0, readHeader.length);

    // After a short read, the unfilled slots of readHeader stay zero. Each 8-bit shift of the
    // 32-bit int pushes earlier bytes out, so only the last four header bytes show in the log:
    // bytes 01 to 08 log as 0x05060708.
    if (readHeaderCount != FILE_HEADER.length || !Arrays.equals(FILE_HEADER, readHeader)) {
      int val = 0;
      for (byte b : readHeader) {
        val <<= 8;
        val |= b & BYTE_MASK;
      }

      logger.warn("Invalid file header: {}", val);
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
    }
    // Validate the version
    int major = ds.read();
    int minor = ds.read();

    // read returns -1 at end of stream, so a stream that ends right after the header fails here,
    // reported as version -1.-1.
    if (!isVersionSupported(major, minor)) {
      String externalVersion = major + "." + minor;
      logger.warn("Unsupported file version {}", externalVersion);
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNSUPPORTED_FILE_VERSION, "version",
          externalVersion);
    }
    // Packs the version into one int, so 2.0 gives 0x0200, which is 512.
    return (major << 8) | minor;
  }

  private Clustering loadContent(CompactDataInputStream in) throws IOException {
    // Payload order is a name, a varint count, then that many tagged entries. This must mirror
    // saveContent.
    Clustering result = new Clustering(in.readUTF());
    final int size = in.readVarInt();

    for (int i = 0; i < size; ++i) {
      ClusterComponent child = loadEntry(in);
      result.add(child);
    }
    return result;
  }

  private ClusterComponent loadEntry(CompactDataInputStream in) throws IOException {
    ClusterComponent result;
    byte type = in.readByte();

    switch (type) {
      case CLUSTER_ITEM_TYPE:
        result = loadItem(in);
        break;

      case CLUSTER_GROUP_TYPE:
        // Recurses once per nesting level, so deep trees use stack in proportion to their depth.
        result = loadGroup(in);
        break;

      default:
        logger.warn("Unknown cluster component type: {}", type);
        throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
    }
    return result;
  }

  private ClusterGroup loadGroup(CompactDataInputStream in) throws IOException {
    // A group is stored as its name and a child count, followed by the children, each with its own
    // tag.
    ClusterGroup result = new ClusterGroup(in.readUTF());
    final int size = in.readVarInt();

    for (int i = 0; i < size; ++i) {
      ClusterComponent child = loadEntry(in);
      result.add(child);
    }
    return result;
  }

  /**
   * An item carries only its name and no count.
   */
  private ClusterItem loadItem(CompactDataInputStream in) throws IOException {
    return new ClusterItem(in.readUTF());
  }

  public void save(Clustering clustering, Path file) {

    // CREATE with TRUNCATE_EXISTING overwrites an existing file. Closing the buffer flushes it.
    // IOExceptions from opening or closing become UNABLE_TO_OPEN_OUTPUT_FILE, while
    // save(clustering, out) raises its own SERIALIZATION_ERROR.
    try (OutputStream out =
        buffer(
            Files.newOutputStream(
                file,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING))) {
      save(clustering, out);
    } catch (IOException e) {
      throw DeviateExceptionBuilder.build(
          ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, e, "file", file.toString());
    }
  }

  public void save(Clustering clustering, OutputStream out) {
    try {
      DataOutputStream ds = openDataOutputStream(out);

      // Header
      ds.write(FILE_HEADER);
      // Each version is written as a single byte, matching the single ds.read calls in
      // parseFileHeader.
      ds.write(getMajorVersion());
      ds.write(getMinorVersion());

      // Compression flag
      ds.writeBoolean(compressing);

      // Payload Content
      OutputStream innerOut = ds;
      GZIPOutputStream z = null;

      if (compressing) {
        z = new GZIPOutputStream(ds, BUFFER_SIZE);
        innerOut = z;
      }
      saveContent(new CompactDataOutputStream(innerOut), clustering);

      // Finalize output stream
      if (compressing) {
        // finish writes the gzip trailer without closing ds, so the caller's stream stays open.
        z.finish();
      }
      // Pushes any buffered bytes through to out. Closing out is left to the caller.
      ds.flush();
    } catch (IOException ex) {
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR, ex);
    }
  }

  public Path saveWithExtension(Clustering clustering, Path outputFile) {

    Path path = outputFile;
    try {
      FilePathUtils.ensureParentPathExist(path);
      String strPath = path.toString();

      // The check ignores case, so a name ending in .DV8-CLSX is kept. "report" becomes
      // "report.dv8-clsx", and "report.txt" becomes "report.txt.dv8-clsx". The parent directory
      // stays the same because only the file name changes.
      if (!strPath.toLowerCase().endsWith(SimpleClusteringFileService.FILE_EXTENSION)) {
        path = path.resolveSibling(path.getFileName() + SimpleClusteringFileService.FILE_EXTENSION);
      }
    } catch (IOException e) {
      logger.warn("Unable to create directory", e);
      throw DeviateExceptionBuilder.build(
          ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, e, "file", path.toString());
    }
    // Called outside the try, so save's own exceptions propagate unchanged.
    save(clustering, path);
    return path;
  }

  BufferedOutputStream buffer(OutputStream out) throws IOException {
    return new BufferedOutputStream(out);
  }

  DataOutputStream openDataOutputStream(OutputStream out) throws IOException {
    return new DataOutputStream(out);
  }

  private void saveContent(CompactDataOutputStream out, Clustering clustering) throws IOException {
    out.writeUTF(clustering.getName());
    out.writeVarInt(clustering.size());

    ClusterComponentWriter writer = new ClusterComponentWriter(out);

    // The writer is checked after each top-level component, so the first stored failure stops the
    // loop.
    for (ClusterComponent c : clustering) {
      c.accept(writer);

      if (writer.isFailed()) {
        throw writer.getException();
      }
    }
  }

  /**
   * The visit methods declare no IOException, so the writer keeps the first failure in exception.
   * Once it is set, every later visit returns without writing.
   */
  private static final class ClusterComponentWriter implements ClusterVisitor {
    private final CompactDataOutputStream out;
    private IOException exception = null;

    ClusterComponentWriter(CompactDataOutputStream out) {
      super();
      this.out = out;
    }

    IOException getException() {
      return exception;
    }

    boolean isFailed() {
      if (exception != null) {
        return true;
      }
      return false;
    }

    public void visit(ClusterGroup group) {
      if (isFailed()) {
        return;
      }

      try {
        out.writeByte(CLUSTER_GROUP_TYPE);
        out.writeUTF(group.getName());
        out.writeVarInt(group.size());

        // If a child fails, this loop still runs to the end, but each remaining visit returns at
        // once. The group's catch handles only its own writes.
        for (ClusterComponent c : group) {
          c.accept(this);
        }
      } catch (IOException e) {
        logger.warn("Failed saving cluster group: " + group, e);
        exception = e;
      }
    }

    public void visit(ClusterItem item) {
      if (isFailed()) {
        return;
      }

      try {
        out.writeByte(CLUSTER_ITEM_TYPE);
        out.writeUTF(item.getName());
      } catch (IOException e) {
        logger.warn("Failed saving cluster item: " + item, e);
        exception = e;
      }
    }
  }
}

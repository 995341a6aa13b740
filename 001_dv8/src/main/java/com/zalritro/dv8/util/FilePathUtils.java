package com.zalritro.dv8.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

/**
 * Defines utility methods associates with file path data and string representations of it.
 */
public final class FilePathUtils {
  /**
   * Suppress default constructor for a utility class.
   */
  private FilePathUtils() {
  }

  /**
   * Ensures parent directories exist for {@code path}.
   *
   * @param path path to file with parent directories to create, if needed
   * @throws IOException if any i/o exceptions occur
   */
  public static void ensureParentPathExist(final Path path) throws IOException {
    // getParent returns null for a root or a single-name relative path such as "out.txt"; then
    // nothing is created.
    Path parent = path.getParent();

    ensurePathExist(parent);
  }

  /**
   * Ensures path and all parent directories exist for {@code path}.
   *
   * @param path path to check for existence inside file system
   * @throws IOException if any i/o exceptions occur
   */
  public static void ensurePathExist(final Path path) throws IOException {
    if (Objects.nonNull(path)) {
      // Missing ancestors are created as well, and an existing directory is not an error. An
      // existing non-directory file at the path still makes this throw.
      Files.createDirectories(path);
    }
  }

  /**
   * Gets basename of file from {@code path}.
   *
   * @param path path to file
   * @return file path basename or {@code null} if {@code path} is not a valid path with a filename
   */
  public static String getBasenameFromPath(final Path path) {
    Path fileNamePath = path.getFileName();
    // A root path has no file name. Only the last extension is dropped, so "a/b.tar.gz" gives
    // "b.tar".
    return Objects.nonNull(fileNamePath) ? FilenameUtils.getBaseName(fileNamePath.toString()) : null;
  }

  /**
   * Determines if path specifies a file with a particular extension.
   *
   * @param path path to check for extension
   * @param extensionName name of extension to compare without leading dot character required.
   * @return {@code true} if path specifies a file with the same extension as needed, {@code false} otherwise
   */
  public static boolean isExtension(final Path path, final String extensionName) {
    // The extension is compared without a leading dot, as "java", not ".java".
    return FilenameUtils.isExtension(path.toString(), extensionName);
  }
}

/*
 * Writes binary matrix and clustering fixtures with CompactDataOutputStream, so tests can build
 * inputs of any shape. matrix writes a tag and version, then the variable count and the counts of
 * rows and cells. It follows with a fixed type table of Call and Cochange, the variable names, and
 * each cell with its typed weights. clustering writes a tag and a name, then a recursive tree of
 * items and groups.
 */
package com.zalritro.dv8.console.debtexport;

import com.zalritro.dv8.io.CompactDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

/**
 * Writes small hand-made .dv8-dsm (v3.0, uncompressed) and .dv8-clsx files for the tests.
 */
public final class DsmFiles {
  public static final int CALL = 64;      // structural "Call"
  public static final int COCHANGE = 65;  // historical "Cochange"

  private DsmFiles() {
  }

  /** Each cell is {row, col, typeId, weight[, typeId, weight ...]}, in row-major order. */
  public static Path matrix(Path file, String[] vars, int[]... cells) throws IOException {
    // Parent folders are created, so nested paths such as hotspot/1/1-sdsm.dv8-dsm work.
    // clustering does not do this, so its folder must already exist.
    Files.createDirectories(file.toAbsolutePath().getParent());
    try (OutputStream os = Files.newOutputStream(file);
        CompactDataOutputStream out = new CompactDataOutputStream(os)) {
      out.write("dv8depmx".getBytes(StandardCharsets.US_ASCII));
      out.write(3);
      out.write(0);
      out.writeInt(vars.length);
      out.writeBoolean(false);
      // Counts the distinct row indices among the cells: {0,1,…} and {2,1,…} give 2, and no cells
      // give 0.
      out.writeVarInt((int) IntStream.range(0, cells.length).map(i -> cells[i][0]).distinct().count());
      out.writeVarInt(cells.length);
      out.writeVarInt(2);
      out.writeVarInt(CALL);
      out.writeBoolean(false);
      out.writeUTF("Call");
      out.writeNullableUTF(null);
      out.writeVarInt(COCHANGE);
      out.writeBoolean(true);
      out.writeUTF("Cochange");
      out.writeNullableUTF(null);
      out.writeVarInt(vars.length);
      for (String v : vars) {
        out.writeUTF(v);
      }
      for (int[] cell : cells) {
        out.writeVarInt(cell[0]);
        out.writeVarInt(cell[1]);
        // Counts the type and weight pairs after the row and column; {0, 1, CALL, 1} has one.
        out.writeVarInt((cell.length - 2) / 2);
        for (int i = 2; i < cell.length; i += 2) {
          out.writeVarInt(cell[i]);
          // Integer weights are written as doubles.
          out.writeDouble(cell[i + 1]);
          out.writeVarInt(0);
        }
      }
    }
    return file;
  }

  /** Entries: a String is an item; an Object[] {name, entries...} is a group. */
  public static Path clustering(Path file, String name, Object... entries) throws IOException {
    try (OutputStream os = Files.newOutputStream(file);
        CompactDataOutputStream out = new CompactDataOutputStream(os)) {
      out.write("dv8clust".getBytes(StandardCharsets.US_ASCII));
      out.write(2);
      out.write(0);
      out.writeBoolean(false);
      out.writeUTF(name);
      writeEntries(out, entries, 0);
    }
    return file;
  }

  private static void writeEntries(CompactDataOutputStream out, Object[] entries, int from)
      throws IOException {
    out.writeVarInt(entries.length - from);
    for (int i = from; i < entries.length; i++) {
      if (entries[i] instanceof String) {
        out.write(1);
        out.writeUTF((String) entries[i]);
      } else {
        // Any non-String entry is cast to Object[], so another type fails with a
        // ClassCastException. group[0] is the group's name, and the nested call counts and writes
        // entries from index 1.
        Object[] group = (Object[]) entries[i];
        out.write(2);
        out.writeUTF((String) group[0]);
        writeEntries(out, group, 1);
      }
    }
  }
}

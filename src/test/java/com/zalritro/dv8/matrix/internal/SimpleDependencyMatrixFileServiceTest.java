/*
 * Checks the binary matrix format end to end. A version 3 file is loaded from hex and its contents
 * are checked, then saved uncompressed, which must give back the same bytes, and compressed, which
 * must load back to the same variables. Version 2 files without detail records, and files with a
 * bad version or header, are also covered.
 */
package com.zalritro.dv8.matrix.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyDetail;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.ErrorCodeRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The binary matrix format, on the hand-made file of the format notes (a -> b, "Call", 1.0), v3.0 with one detail. */
class SimpleDependencyMatrixFileServiceTest {

    private static final String HEADER = "6476386465706d78";
    private static final String BODY = "00000002 00 0101 01 40 00 0004 43616c6c 00 02 0001 61 0001 62 00 01 01 40 3FF0000000000000";

    private static byte[] bytes(String hex) {
        return HexFormat.of().parseHex(hex.replace(" ", ""));
    }

    private static DependencyMatrix<String> load(String hex) {
        return new SimpleDependencyMatrixFileService().load(new ByteArrayInputStream(bytes(hex)));
    }

    private static final String DETAIL = "01 0003 612e66 00000003 0003 622e67 00000007";

    @Test
    void readsVersion3AndWritesTheSameBytesUncompressed() {
        byte[] file = bytes(HEADER + "0300" + BODY + DETAIL);
        DependencyMatrix<String> m = load(HEADER + "0300" + BODY + DETAIL);
        assertEquals(List.of("a", "b"), m.getVariables());
        Dependency<String> dep = m.get(0, 1).iterator().next();
        assertEquals(64, dep.getType().getId());
        assertEquals("Call", dep.getType().getName());
        assertEquals(1.0, dep.getWeight());
        DependencyDetail<String> detail = dep.getDetails().get(0);
        assertEquals(List.of("a.f", 3, "b.g", 7), List.of(detail.getSource(), detail.getSourceLine(), detail.getTarget(), detail.getTargetLine()));
        // Only the a to b cell is filled, so the reverse cell comes back empty.
        assertTrue(m.get(1, 0).isEmpty());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With false the service writes without compression, so the output must equal the input
        // bytes exactly.
        new SimpleDependencyMatrixFileService(false).save(m, out);
        assertArrayEquals(file, out.toByteArray());
        out.reset();
        new SimpleDependencyMatrixFileService().save(m, out);
        byte[] zipped = out.toByteArray();
        // The first 15 bytes are the header, the version, the first four body bytes and one more
        // byte. That last byte is 01 here, where the uncompressed file has 00, and everything
        // before it is identical.
        assertEquals(HEADER + "030000000002" + "01", HexFormat.of().formatHex(zipped, 0, 15));
        assertEquals(List.of("a", "b"), new SimpleDependencyMatrixFileService().load(new ByteArrayInputStream(zipped)).getVariables());
    }

    @Test
    void readsVersion2WithoutDetailsAsOneWholeFileDetailPerUnitOfWeight() {
        // No detail bytes follow this version 2 body, and the weight bytes are changed so the
        // weight reads 2.0. Two details are then expected, one per unit of weight.
        Dependency<String> dep = load(HEADER + "0200" + BODY.replace("3FF0", "4000")).get(0, 1).iterator().next();
        assertEquals("Call", dep.getType().getName());
        assertEquals(2.0, dep.getWeight());
        assertEquals(2, dep.getDetails().size());
    }

    @Test
    void rejectsOtherVersionsAndHeaders() {
        // The version 4 file keeps a valid header, so only the version check can fail. The next
        // case keeps version 3 and alters the header, which gives the other error code.
        DeviateException ex = assertThrows(DeviateException.class, () -> load(HEADER + "0400" + BODY + DETAIL));
        assertEquals(ErrorCodeRegistry.UNSUPPORTED_FILE_VERSION, ex.getErrorCode());
        ex = assertThrows(DeviateException.class, () -> load("6476386363636363" + "0300" + BODY + DETAIL));
        assertEquals(ErrorCodeRegistry.INVALID_FILE_FORMAT, ex.getErrorCode());
    }
}

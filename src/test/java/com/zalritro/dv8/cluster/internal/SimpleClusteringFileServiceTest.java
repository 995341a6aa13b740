/*
 * Loads hand-written bytes through SimpleClusteringFileService, checks the tree read back, and
 * checks that saving it without compression gives the same bytes. It also checks which header and
 * entry changes make loading fail and with which error code.
 */
package com.zalritro.dv8.cluster.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ErrorCodeRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** The binary clustering format, on the hand-made file of the format notes (x: g[a], b). */
class SimpleClusteringFileServiceTest {

    private static byte[] bytes(String hex) {
        return HexFormat.of().parseHex(hex.replace(" ", ""));
    }

    private static Clustering load(String hex) {
        return new SimpleClusteringFileService().load(new ByteArrayInputStream(bytes(hex)));
    }

    @Test
    void readsAHandMadeFileAndWritesTheSameBytesUncompressed() {
        // The same string is parsed again for the final byte comparison, so the reader and the
        // writer must agree on every byte of this layout.
        String hex = "64763863 6c757374 0200 00 000178 02 02 000167 01 01 000161 01 000162";
        Clustering c = load(hex);
        assertEquals("x", c.getName());
        ClusterGroup g = (ClusterGroup) c.get(0);
        assertEquals("g", g.getName());
        assertEquals("a", ((ClusterItem) g.get(0)).getName());
        assertEquals("b", ((ClusterItem) c.get(1)).getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // false selects the uncompressed writer; the loader read these plain bytes through the
        // no-argument constructor.
        new SimpleClusteringFileService(false).save(c, out);
        assertArrayEquals(bytes(hex), out.toByteArray());
    }

    @Test
    void acceptsAnyMinorButRejectsOtherMajorsAndUnknownEntries() {
        // Changing only the second of the two bytes after the leading eight still loads, while
        // changing the first gives UNSUPPORTED_FILE_VERSION.
        assertEquals("x", load("64763863 6c757374 0207 00 000178 00").getName());
        DeviateException ex = assertThrows(DeviateException.class, () -> load("64763863 6c757374 0300 00 000178 00"));
        assertEquals(ErrorCodeRegistry.UNSUPPORTED_FILE_VERSION, ex.getErrorCode());
        // The last case swaps one entry-kind byte for a kind the loader does not know, which ends
        // in INVALID_FILE_FORMAT rather than a version error.
        ex = assertThrows(DeviateException.class, () -> load("64763863 6c757374 0200 00 000178 01 03 000161"));
        assertEquals(ErrorCodeRegistry.INVALID_FILE_FORMAT, ex.getErrorCode());
    }
}

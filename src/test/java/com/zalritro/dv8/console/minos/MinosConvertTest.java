/*
 * Tests of the minos:convert-matrix and minos:convert-cluster commands run through the shared
 * shell. Matrix input is plain text: a variable count, that many rows of cell values and then the
 * variable names, with an optional leading line of bracketed dependency type names. Clustering
 * input is XML of nested group and item elements. Each test writes its input to the temporary
 * folder, runs a command and loads the dv8-dsm or dv8-clsx it writes, while bad inputs must throw
 * DeviateException with the expected error code.
 */
package com.zalritro.dv8.console.minos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.ErrorCode;
import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.internal.SimpleClusteringFileService;
import com.zalritro.dv8.console.ConsoleTestSupport;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MinosConvertTest extends ConsoleTestSupport {

    /**
     * Output goes to out.dv8-dsm in the shared folder, so each call replaces the previous result.
     */
    private DependencyMatrix<String> convertMatrix(String text) throws Exception {
        Path input = write("in.dsm", text);
        shell.execute("minos:convert-matrix", input.toString(), "-outputFile", dir.resolve("out").toString());
        return load(dir.resolve("out.dv8-dsm"));
    }

    /**
     * Tags each entry so checks can tell a group from an item of the same name.
     */
    private static List<String> names(Iterable<ClusterComponent> components) {
        List<String> result = new ArrayList<>();
        components.forEach(c -> result.add((c instanceof ClusterGroup ? "group " : "item ") + c.getName()));
        return result;
    }

    @Test
    void convertsWeightedMatrix() throws Exception {
        // Row i gives the cells from variable i: "0 2 0" puts weight 2 at (0,1) and "1.5 0 0" puts
        // 1.5 at (1,0); every zero stays empty, so two cells result.
        DependencyMatrix<String> matrix = convertMatrix("3\n0 2 0\n1.5 0 0\n0 0 0\nsrc/A.java\nsrc/B.java\nsrc/C.java\n");

        assertEquals(Arrays.asList("src/A.java", "src/B.java", "src/C.java"), matrix.getVariables());
        Dependency<String> ab = matrix.get(0, 1).iterator().next();
        assertEquals("Cochange", ab.getType().getName());
        // Weighted cells without a type header become Cochange dependencies of type family 1.
        assertEquals(1, ab.getType().getTypeFamily());
        assertEquals(2.0, ab.getWeight());
        assertEquals(1.5, matrix.get(1, 0).iterator().next().getWeight());
        assertEquals(2, matrix.getNonEmptyCellCount());
    }

    @Test
    void weightsKeepTheirPointUnderACommaLocale() throws Exception {
        final Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so this checks that "1.5" still reads as
        // 1.5; the finally block restores the default for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1.5, convertMatrix("2\n0 1.5\n0 0\na\nb\n").get(0, 1).iterator().next().getWeight());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void typeHeaderGivesFlagCells() throws Exception {
        // one flag per header type; a lone 0 is empty; an unmapped name becomes a custom type
        DependencyMatrix<String> matrix = convertMatrix("[Call, Use, Mixin]\n2\n0 101\n010 0\na.A\na.B\n");

        assertEquals(Arrays.asList("a.A", "a.B"), matrix.getVariables());
        assertEquals(Set.of("Call", "Mixin"), types(matrix, 0, 1));
        assertEquals(Set.of("Use"), types(matrix, 1, 0));
        assertTrue(matrix.get(0, 0).isEmpty());
    }

    @Test
    void convertsClustering() throws Exception {
        // The single root group wraps everything, while pkg and C sit directly under it.
        Path input = write("in.xml", "<?xml version=\"1.0\"?>\n<cluster>\n  <group name=\"root\">\n"
            + "    <group name=\"pkg\"><item name=\"src/A.java\"/><item name=\"src/B.java\"/></group>\n"
            + "    <item name=\"src/C.java\"/>\n  </group>\n</cluster>\n");
        shell.execute("minos:convert-cluster", input.toString(), "-outputFile", dir.resolve("out").toString());
        Clustering clustering = new SimpleClusteringFileService().load(dir.resolve("out.dv8-clsx"));

        // The root group is not kept: its children become the top level of the clustering, in file
        // order.
        assertEquals(Arrays.asList("group pkg", "item src/C.java"), names(clustering));
        ClusterGroup pkg = (ClusterGroup) clustering.get(0);
        assertEquals(Arrays.asList("item src/A.java", "item src/B.java"), names(pkg));
        assertTrue(pkg.get(0) instanceof ClusterItem);
        // C sits at the top level, so it has no parent group.
        assertNull(clustering.get(1).getParent());
    }

    /**
     * The input path is the only argument, so no -outputFile is given.
     */
    private static void assertFails(ErrorCode code, String command, Path input) {
        DeviateException ex = assertThrows(DeviateException.class, () -> shell.execute(command, input.toString()));
        assertEquals(code, ex.getErrorCode());
    }

    @Test
    void badInputs() throws Exception {
        // The text declares two variables but holds only one row of two cells before a single
        // further line, so the matrix cannot be read.
        assertFails(com.zalritro.dv8.matrix.ErrorCodeRegistry.INVALID_FILE_FORMAT, "minos:convert-matrix",
            write("short.dsm", "2\n0 1\nx\n"));
        // The module element is not one of group or item.
        assertFails(ErrorCodeRegistry.INVALID_FILE_FORMAT, "minos:convert-cluster",
            write("bad.xml", "<cluster><module name=\"m\"/></cluster>"));
        // The file is never written, so reading it fails.
        assertFails(com.zalritro.dv8.cluster.ErrorCodeRegistry.FILE_READ_ERROR, "minos:convert-cluster",
            dir.resolve("none.xml"));
    }
}

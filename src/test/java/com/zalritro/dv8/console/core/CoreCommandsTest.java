/*
 * Drives the core console commands that convert, export, merge and split matrices and clusterings,
 * plus an offline license deactivation. Most matrix tests start from MATRIX_JSON, which dsm()
 * turns into a .dv8-dsm file. The result is loaded with matrix() to check the variables and the
 * types found in single cells. Files live in the support class's folder through path() and
 * write(), and each test uses its own base names within that shared folder.
 */
package com.zalritro.dv8.console.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.internal.SimpleClusteringFileService;
import com.zalritro.dv8.console.ConsoleTestSupport;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CoreCommandsTest extends ConsoleTestSupport {

    /**
     * Three variables under src/a and src/b. Cell 0→1 holds the known types Call and Use with
     * weights 1 and 2, and cell 2→0 holds Shout with weight 3, which no mapping names.
     */
    private static final String MATRIX_JSON = "{\"variables\": [\"src/a/X.java\", \"src/a/Y.java\", \"src/b/Z.java\"],"
        + " \"cells\": [{\"src\": 0, \"dest\": 1, \"values\": {\"Call\": 1, \"Use\": 2}},"
        + " {\"src\": 2, \"dest\": 0, \"values\": {\"Shout\": 3}}]}";
    private static final String CLUSTER_JSON = "{\"name\": \"x\", \"structure\": ["
        + "{\"@type\": \"group\", \"name\": \"g\", \"nested\": [{\"@type\": \"item\", \"name\": \"a\"}]},"
        + "{\"@type\": \"item\", \"name\": \"b\"}]}";
    private static final String CLUSTER_XML = "<clustering xmlns=\"http://dv8.zalritro.com/xml/cluster\" name=\"x\">"
        + "<group name=\"g\"><item name=\"a\"/></group><item name=\"b\"/></clustering>";

    private static DependencyMatrix<String> matrix(String name) {
        return load(Path.of(path(name)));
    }

    private static Clustering clustering(String name) {
        return new SimpleClusteringFileService().load(Path.of(path(name)));
    }

    /**
     * A set, so the checks ignore the order in which commands emit children.
     */
    private static Set<String> names(List<ClusterComponent> children) {
        return children.stream().map(ClusterComponent::getName).collect(Collectors.toSet());
    }

    /** The hand-made matrix as a .dv8-dsm file under the given base name. */
    private static void dsm(String name) throws IOException {
        write(name + ".json", MATRIX_JSON);
        // convert-matrix appends .dv8-dsm to the -outputFile base, so dsm("conv") yields
        // conv.dv8-dsm.
        shell.execute("core:convert-matrix", path(name + ".json"), "-outputFile", path(name));
    }

    /**
     * The expected name is a parameter because a round trip through export renames the clustering.
     */
    private static void assertClustering(String name, Clustering c) {
        assertEquals(name, c.getName());
        assertEquals(2, c.size());
        ClusterGroup g = (ClusterGroup) c.get(0);
        assertEquals("g", g.getName());
        assertEquals("a", g.get(0).getName());
        assertEquals("b", c.get(1).getName());
    }

    @Test
    void convertMatrixJsonMapsKnownTypesAndAddsCustomOnes() throws IOException {
        dsm("conv");
        DependencyMatrix<String> m = matrix("conv.dv8-dsm");
        assertEquals(List.of("src/a/X.java", "src/a/Y.java", "src/b/Z.java"), m.getVariables());
        // Cell 0→1 holds two dependencies, so each one is picked by type name rather than by
        // position.
        Dependency<String> call = m.get(0, 1).stream()
            .filter(d -> d.getType().getName().equals("Call")).findFirst().orElseThrow();
        assertEquals(DependencyType.typeId(0, 0, 1), call.getType().getId());
        assertEquals(2.0, m.get(0, 1).stream()
            .filter(d -> d.getType().getName().equals("Use")).findFirst().orElseThrow().getWeight());
        // Shout is the only dependency in cell 2→0, so the iterator's first element is it.
        DependencyType shout = m.get(2, 0).iterator().next().getType();
        assertEquals("Shout", shout.getName());
        assertEquals(0xA, shout.getVendorId());
    }

    @Test
    void convertMatrixTakesTheDependTypeCodeInAnyCase() throws IOException {
        write("code.json", MATRIX_JSON);
        // The type code is given in upper case, and Call still gets typeId(0, 0, 1).
        shell.execute("core:convert-matrix", path("code.json"), "-dependType", "DV8_DEPENDENCY", "-outputFile", path("code"));
        assertEquals(DependencyType.typeId(0, 0, 1), matrix("code.dv8-dsm").get(0, 1).stream()
            .filter(d -> d.getType().getName().equals("Call")).findFirst().orElseThrow().getType().getId());
    }

    @Test
    void convertMatrixKeepsDetailsUnderAMappingKeyOtherThanTheTypeName() throws IOException {
        write("map.json", "{\"calls\": {\"id\": 64, \"name\": \"Call\"}}");
        write("det.json", "{\"variables\": [\"a\", \"b\"], \"cells\": [{\"src\": 0, \"dest\": 1,"
            + " \"values\": {\"calls\": 1}, \"details\": [{\"type\": \"calls\","
            + " \"src\": {\"object\": \"a\", \"lineNumber\": 4}, \"dest\": {\"object\": \"b\"}}]}]}");
        shell.execute("core:convert-matrix", path("det.json"), "-dependPath", path("map.json"), "-outputFile", path("det"));
        Dependency<String> call = matrix("det.dv8-dsm").get(0, 1).iterator().next();
        assertEquals("Call", call.getType().getName());
        assertEquals(4, call.getDetails().get(0).getSourceLine());
    }

    @Test
    void convertMatrixXml() throws IOException {
        // In the namespaced XML form, cell src="1" dest="0" puts Extend at row 1, column 0, which
        // is the cell checked below.
        write("conv.xml", "<matrix xmlns=\"http://dv8.zalritro.com/xml/matrix\" name=\"m\">"
            + "<variables><variable>a</variable><variable>b</variable></variables>"
            + "<cells><cell src=\"1\" dest=\"0\"><depend name=\"Extend\" weight=\"1.0\"/></cell></cells></matrix>");
        shell.execute("core:convert-matrix", "-xml", path("conv.xml"), "-outputFile", path("convx"));
        DependencyMatrix<String> m = matrix("convx.dv8-dsm");
        assertEquals(List.of("a", "b"), m.getVariables());
        assertEquals(Set.of("Extend"), types(m, 1, 0));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void exportMatrixOutputConvertsBack(boolean xml) throws IOException {
        String base = xml ? "expx" : "expj";
        dsm(base);
        // export-matrix appends .xml or .json to the -outputFile base according to -xml, and
        // convert-matrix reads that format back with the same flag.
        String ext = xml ? ".xml" : ".json";
        String[] exportArgs = xml ? new String[]{"-xml", path(base + ".dv8-dsm"), "-outputFile", path(base + "-out")}
            : new String[]{path(base + ".dv8-dsm"), "-outputFile", path(base + "-out")};
        shell.execute("export-matrix", exportArgs);
        String text = Files.readString(dir.resolve(base + "-out" + ext));
        // Passing the text as the failure message shows what was exported when the check fails.
        assertTrue(text.contains("src/b/Z.java"), text);
        String[] convertArgs = xml ? new String[]{"-xml", path(base + "-out" + ext), "-outputFile", path(base + "-back")}
            : new String[]{path(base + "-out" + ext), "-outputFile", path(base + "-back")};
        shell.execute("core:convert-matrix", convertArgs);
        DependencyMatrix<String> back = matrix(base + "-back.dv8-dsm");
        // Variables and per-cell types come through export and reconversion unchanged.
        assertEquals(matrix(base + ".dv8-dsm").getVariables(), back.getVariables());
        assertEquals(Set.of("Call", "Use"), types(back, 0, 1));
        assertEquals(Set.of("Shout"), types(back, 2, 0));
    }

    @Test
    void mergeMatrixJoinsVariablesAndCells() throws IOException {
        dsm("m1");
        write("m2.json", "{\"variables\": [\"src/c/W.java\", \"src/a/X.java\"],"
            + " \"cells\": [{\"src\": 0, \"dest\": 1, \"values\": {\"Import\": 1}}]}");
        shell.execute("core:convert-matrix", path("m2.json"), "-outputFile", path("m2"));
        shell.execute("merge-matrix", path("m1.dv8-dsm"), path("m2.dv8-dsm"), "-outputFile", path("merged"));
        DependencyMatrix<String> m = matrix("merged.dv8-dsm");
        // X is in both inputs but appears once in the result. Variable order is not checked, so
        // the cell indexes are looked up by name.
        assertEquals(Set.of("src/a/X.java", "src/a/Y.java", "src/b/Z.java", "src/c/W.java"), Set.copyOf(m.getVariables()));
        int w = m.getVariables().indexOf("src/c/W.java");
        int x = m.getVariables().indexOf("src/a/X.java");
        int y = m.getVariables().indexOf("src/a/Y.java");
        // W→X comes from m2 and X→Y from m1, so cells from both inputs land at their merged
        // indexes.
        assertEquals(Set.of("Import"), types(m, w, x));
        assertEquals(Set.of("Call", "Use"), types(m, x, y));
    }

    @Test
    void splitDependsKeepsTheNamedTypes() throws IOException {
        dsm("split");
        // Names match regardless of case and surrounding spaces: " call" and "SHOUT" keep Call and
        // Shout, while Use is dropped.
        shell.execute("split-depends", path("split.dv8-dsm"), "-depends", " call, SHOUT", "-outputFile", path("split-out"));
        DependencyMatrix<String> m = matrix("split-out.dv8-dsm");
        // All three variables remain even though only types are filtered, and the kept Shout keeps
        // weight 3.
        assertEquals(3, m.getSize());
        assertEquals(Set.of("Call"), types(m, 0, 1));
        assertEquals(Set.of("Shout"), types(m, 2, 0));
        assertEquals(3.0, m.get(2, 0).iterator().next().getWeight());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void convertCluster(boolean xml) throws IOException {
        String in = xml ? "cl.xml" : "cl.json";
        write(in, xml ? CLUSTER_XML : CLUSTER_JSON);
        String out = xml ? "clx" : "clj";
        if (xml) {
            shell.execute("core:convert-cluster", "-xml", path(in), "-outputFile", path(out));
        } else {
            shell.execute("core:convert-cluster", path(in), "-outputFile", path(out));
        }
        // Both formats give the same clustering x, written under the .dv8-clsx extension added to
        // the output base.
        assertClustering("x", clustering(out + ".dv8-clsx"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void exportClusterOutputConvertsBack(boolean xml) throws IOException {
        String base = xml ? "ecx" : "ecj";
        write(base + ".json", CLUSTER_JSON);
        // The source is always the JSON form; only the export and the reconversion switch format
        // with the flag.
        shell.execute("core:convert-cluster", path(base + ".json"), "-outputFile", path(base));
        String ext = xml ? ".xml" : ".json";
        if (xml) {
            shell.execute("export-cluster", "-xml", path(base + ".dv8-clsx"), "-outputFile", path(base + "-out"));
            shell.execute("core:convert-cluster", "-xml", path(base + "-out" + ext), "-outputFile", path(base + "-back"));
        } else {
            shell.execute("export-cluster", path(base + ".dv8-clsx"), "-outputFile", path(base + "-out"));
            shell.execute("core:convert-cluster", path(base + "-out" + ext), "-outputFile", path(base + "-back"));
        }
        // the export names the clustering after its output file
        assertClustering(base + "-out", clustering(base + "-back.dv8-clsx"));
    }

    @Test
    void namespaceClusterGroupsByPathPrefix() throws IOException {
        dsm("ns");
        shell.execute("namespace-cluster", path("ns.dv8-dsm"), "-outputFile", path("ns-out"));
        Clustering c = clustering("ns-out.dv8-clsx");
        // One top group, src, with child groups named by their full path prefix, src/a and src/b.
        assertEquals("namespace", c.getName());
        assertEquals(1, c.size());
        ClusterGroup src = (ClusterGroup) c.get(0);
        assertEquals("src", src.getName());
        assertEquals(Set.of("src/a", "src/b"), names(src.getChildren()));
        ClusterGroup a = (ClusterGroup) src.getChildren().stream()
            .filter(g -> g.getName().equals("src/a")).findFirst().orElseThrow();
        assertEquals(Set.of("src/a/X.java", "src/a/Y.java"), names(a.getChildren()));
    }

    @Test
    void splitSubsystemKeepsTheNamedNamespaces() throws IOException {
        dsm("sub");
        shell.execute("split-subsystem", path("sub.dv8-dsm"), "-subsystem", "src/a", "-delimiter", "/",
            "-outputFile", path("sub-out"));
        DependencyMatrix<String> m = matrix("sub-out.dv8-dsm");
        // Only the variables under src/a remain, renumbered from 0, and cell 0→1 keeps Call and
        // Use.
        assertEquals(List.of("src/a/X.java", "src/a/Y.java"), m.getVariables());
        assertEquals(Set.of("Call", "Use"), types(m, 0, 1));
        // Clears earlier printed text, so the check below sees only the second split's notice.
        output();
        shell.execute("split-subsystem", path("sub.dv8-dsm"), "-subsystem", "src/none", "-delimiter", "/",
            "-outputFile", path("sub-none"));
        // A subsystem that matches no variable prints a notice and writes no file.
        assertTrue(output().contains("nothing was written"));
        assertFalse(Files.exists(dir.resolve("sub-none.dv8-dsm")));
    }

    @Test
    void deactivateOfflinePrintsTheConnectionError() {
        output();
        // The expected message holds only when the license server cannot be reached from the test
        // run.
        shell.execute("license:deactivate", "-activationCode", "code");
        assertEquals("Cannot connect to the license server.", output().trim());
    }
}

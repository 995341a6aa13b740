/*
 * Runs arch-report:arch-report through the shared shell on a properties file, then checks the
 * analysis folder left under outputFolder/projectName: matrices, clusterings, measures, summary
 * report, roots, hotspots, project file and zip. Sources are a git repository built with JGit, a
 * converted JSON matrix, and an Understand database with a plain git log. One test builds step
 * option lists straight from ArchReportParams, and one checks the error code each kind of bad
 * params gives.
 */
package com.zalritro.dv8.console.archreport;

import com.zalritro.dv8.console.ConsoleTestSupport;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opencsv.CSVReader;
import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.console.ConsoleTestSupport;
import com.zalritro.dv8.console.archreport.command.ArchIssueCostCommand;
import com.zalritro.dv8.console.archreport.command.ArchRootCommand;
import com.zalritro.dv8.console.archreport.command.ChangeHotspotDebtRoiCommand;
import com.zalritro.dv8.console.archreport.command.ExportDrhClusterCommand;
import com.zalritro.dv8.console.archreport.command.HistoryDsmCommand;
import com.zalritro.dv8.console.archreport.command.SeedHotspotDebtRoiCommand;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * arch-report:arch-report through the shell, on a params file each test writes.
 */
class ArchReportCommandTest extends ConsoleTestSupport {

    /**
     * The value plugins.dir had before this class set it, or null, so it can be put back
     * afterwards.
     */
    private static String pluginsDir;

    @TempDir
    Path tmp;

    @BeforeAll
    static void setPluginsDir() {
        // the Understand stand-in (stubs/understand, on the test PATH) finds its scripts through plugins.dir
        pluginsDir = System.setProperty("plugins.dir", Path.of("plugins").toAbsolutePath().toString());
    }

    @AfterAll
    static void restorePluginsDir() {
        // A property unset before is cleared rather than restored, since System.setProperty
        // rejects a null value.
        if (pluginsDir == null) {
            System.clearProperty("plugins.dir");
        } else {
            System.setProperty("plugins.dir", pluginsDir);
        }
    }

    /** Java sources in a git repository: each commit is a message and (file, text) pairs. */
    private static final String[][] COMMITS = {
        {"add shop",
            "app/model/Item.java", "package app.model;\npublic interface Item {\n}\n",
            "app/shop/Book.java", "package app.shop;\nimport app.model.Item;\npublic class Book implements Item {\n}\n",
            "app/shop/Novel.java", "package app.shop;\npublic class Novel extends Book {\n}\n",
            "app/shop/Shelf.java", "package app.shop;\npublic class Shelf {\n    Book first;\n}\n"},
        {"titles",
            "app/shop/Book.java", "package app.shop;\nimport app.model.Item;\npublic class Book implements Item {\n    String title;\n}\n",
            "app/shop/Novel.java", "package app.shop;\npublic class Novel extends Book {\n    String genre;\n}\n"},
        {"shelf of novels",
            "app/shop/Novel.java", "package app.shop;\npublic class Novel extends Book {\n    String genre;\n    Shelf shelf;\n}\n",
            "app/shop/Shelf.java", "package app.shop;\npublic class Shelf {\n    Book first;\n    Novel last;\n}\n"},
        {"authors",
            "app/shop/Book.java", "package app.shop;\nimport app.model.Item;\npublic class Book implements Item {\n    String title;\n    String author;\n}\n",
            "app/shop/Novel.java", "package app.shop;\npublic class Novel extends Book {\n    String genre;\n    Shelf shelf;\n    int pages;\n}\n"},
    };

    @Test
    void codeWithGitHistoryGivesTheWholeReport() throws Exception {
        // Four commits over the same four files, every file present from the first commit on.
        final Path repo = gitRepository();
        // sourceCodePath is read relative to inputFolder, which is why the repository path is
        // relativized against tmp.
        final Path out = run("projectName=shop", "inputFolder=" + tmp, "outputFolder=" + tmp.resolve("out"), "sourceType=code",
            "sourceCodePath=" + tmp.relativize(repo), "sourceCodeLanguage=java", "revisionHistoryType=git", "dsmOutputFormat=json",
            "clusteringOutputFormat=json", "hotspotDebtOutputFormat=csv", "archrootFrequency=2",
            "archrootPercentage=0.8");
        final Path res = out.resolve("dv8-analysis-result");

        // Only presence is checked for these paths, not content.
        for (String file : List.of("dsm/structure-dsm.dv8-dsm", "dsm/structure-dsm.json", "dsm/history-dsm.dv8-dsm",
            "dsm/history-dsm.json", "dsm/merged-dsm.dv8-dsm", "dsm/merged-dsm.json", "dsm/pkg-clustering.dv8-clsx",
            "dsm/pkg-clustering.json", "dsm/drh-clustering.dv8-clsx", "dsm/drh-clustering.json",
            "dsm/history-params-output.json", "maintenance-costs/all-file-change-cost.csv",
            "anti-pattern/anti-pattern-instances", "root/root-spaces/root-index.csv", "hotspot/active-hotspot",
            "analysis-summary.html", "file-measure-report.csv")) {
            assertTrue(Files.exists(res.resolve(file)), file);
        }
        // The four files appear in path order, the interface included.
        assertEquals(List.of("app/model/Item.java", "app/shop/Book.java", "app/shop/Novel.java", "app/shop/Shelf.java"),
            new SimpleDependencyMatrixFileService().load(res.resolve("dsm/structure-dsm.dv8-dsm")).getVariables());

        // LOC from depends:metric, change counts from the four commits
        final Map<String, String[]> measures = csv(res.resolve("file-measure-report.csv"));
        // Column 1 is LOC of the last version: three lines for Item, six for Novel.
        assertEquals("3", measures.get("app/model/Item.java")[1]);
        assertEquals("6", measures.get("app/shop/Novel.java")[1]);
        // Column 7 is the change count: Novel changed in all four commits, Item only in the first.
        assertEquals("4.0", measures.get("app/shop/Novel.java")[7]);
        assertEquals("1.0", measures.get("app/model/Item.java")[7]);

        final String html = Files.readString(res.resolve("analysis-summary.html"));
        assertTrue(html.contains("<td class=\"num\" id=\"sdsmnumberoffiles\">4</td>"), html);
        // 20 sums the last versions: Item 3, Book 6, Novel 6, Shelf 5.
        assertTrue(html.contains("<td class=\"num\" id=\"sdsmlocoffiles\">20</td>"), html);
        assertTrue(html.contains("<td class=\"num\" id=\"scmlogcommits\">4</td>"), html);
        // Novel -> Book -> Item, Shelf isolated: 7 of 16 cells reachable
        assertTrue(html.contains("<td class=\"num\" id=\"sdsmmetricpc\">43.75%</td>"), html);
        // Novel and Shelf change together in one commit with no dependency between them
        assertTrue(html.contains("<tr><td>ModularityViolation</td><td>1</td><td>2 (0.5000)</td>"), html);
        // two active hotspots; two roots, led by the files changed most
        assertEquals(2, html.split("<tr><td>\\d</td><td>\\d \\(", -1).length - 1);
        // The header is skipped and each row is cut just after its first .java, leaving the rank
        // and the leading file.
        final List<String> roots = Files.readAllLines(res.resolve("root/root-spaces/root-index.csv"));
        assertEquals(List.of("1, app/shop/Book.java", "2, app/shop/Shelf.java"),
            roots.subList(1, roots.size()).stream().map(r -> r.substring(0, r.indexOf(".java") + 5)).collect(Collectors.toList()));

        // The project file is named after projectName, sits beside dv8-analysis-result, and holds
        // paths relative to its own folder.
        final JsonNode project = new ObjectMapper().readTree(out.resolve("shop.dv8-proj").toFile());
        assertEquals("dv8-analysis-result/dsm/merged-dsm.dv8-dsm", project.get("matrices").get("merge").asText());
        assertEquals("dv8-analysis-result/analysis-summary.html", project.get("analysisSummaryPath").asText());
    }

    @Test
    void dsmWithoutHistoryGivesTheDocxReportAndTheZip() throws Exception {
        // A, B and C call each other in a cycle; D has no dependency at all.
        Files.writeString(tmp.resolve("m.json"), "{\"variables\":[\"a/A.java\",\"a/B.java\",\"b/C.java\",\"b/D.java\"],"
            + "\"cells\":[{\"src\":0,\"dest\":1,\"values\":{\"Call\":1.0}},{\"src\":1,\"dest\":2,\"values\":{\"Call\":1.0}},"
            + "{\"src\":2,\"dest\":0,\"values\":{\"Call\":1.0}}]}");
        // The output base tmp/in/demo gives tmp/in/demo.dv8-dsm, which the params name relative to
        // inputFolder tmp.
        shell.execute("core:convert-matrix", "-outputFile", tmp.resolve("in/demo").toString(), tmp.resolve("m.json").toString());
        // reportDocFormat=doc asks for analysis-summary.docx and runCompress=on adds the zip
        // beside the result folder.
        final Path out = run("projectName=demo", "inputFolder=" + tmp, "outputFolder=" + tmp.resolve("out"),
            "sourceType=dsm", "dependencyFilePath=in/demo.dv8-dsm", "reportDocFormat=doc", "runCompress=on");
        final Path res = out.resolve("dv8-analysis-result");

        // A, B, C in a cycle and D isolated: 10 of 16 cells reachable
        try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(res.resolve("analysis-summary.docx")))) {
            final String text = doc.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.joining("\n"));
            // Without D the three cycle files reach all 9 of their cells, so the cost without
            // isolated files is 100%; with no history, commits show as -.
            for (String line : List.of("Project: demo", "Number of files: 4", "Number of isolated files: 1",
                "Propagation cost: 62.5%", "Propagation cost without isolated files: 100%", "Commits: -")) {
                assertTrue(text.contains(line), text);
            }
            // the cycle is a package cycle and a clique (no change costs without history); no hotspots
            final List<String> issues = doc.getTables().get(0).getRows().stream()
                .map(r -> r.getTableCells().stream().map(c -> c.getText()).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
            // 3 (0.7500) is three of the four files.
            assertTrue(issues.containsAll(List.of("PackageCycle|1|3 (0.7500)|-|-|-|-", "Clique|1|3 (0.7500)|-|-|-|-")),
                issues.toString());
            // Each of the two later tables holds a single row.
            assertEquals(List.of(1, 1), List.of(doc.getTables().get(1).getNumberOfRows(), doc.getTables().get(2).getNumberOfRows()));
        }

        final List<String> entries = new ArrayList<>();
        // Entry names in the zip are relative to the result folder.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(out.resolve("dv8-analysis-result.zip")))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.containsAll(List.of("analysis-summary.docx", "dsm/structure-dsm.dv8-dsm",
            "file-measure-report.csv")), entries.toString());
        // Without revisionHistoryType no history matrix is made.
        assertFalse(Files.exists(res.resolve("dsm/history-dsm.dv8-dsm")));
        assertEquals("dv8-analysis-result/analysis-summary.docx",
            new ObjectMapper().readTree(out.resolve("demo.dv8-proj").toFile()).get("analysisSummaryPath").asText());
    }

    @Test
    void understandSourceWithGitLogIsConvertedMeasuredAndMerged() throws IOException {
        Files.createDirectories(tmp.resolve("in"));
        // A small Understand export: two Java files with line counts and one Call reference from A
        // to B.
        Files.writeString(tmp.resolve("in/project.udb"), "{\"files\":["
            + "{\"name\":\"src/A.java\",\"kind\":\"Java File\",\"CountLineCode\":12},"
            + "{\"name\":\"src/B.java\",\"kind\":\"Java File\",\"CountLineCode\":7}],\"refs\":["
            + "{\"file\":\"src/A.java\",\"line\":4,\"kind\":\"Call\",\"scope\":\"A.run\",\"ent\":\"B.go\","
            + "\"entFile\":\"src/B.java\",\"entLine\":3}]}");
        // the history's name filter keeps .java files only
        final Path config = Files.writeString(tmp.resolve("history-config.xml"), JAVA_NAMES_CONFIG);
        // The log lists added lines, deleted lines and path per changed file; README.txt changes
        // in the first commit only.
        Files.writeString(tmp.resolve("in/git.log"), String.join("\n",
            "commit c1", "Author: Alice <alice@example.com>", "Date:   2020-01-02 10:11:12 +0100", "", "    first", "",
            "2\t0\tsrc/A.java", "1\t0\tsrc/B.java", "3\t0\tREADME.txt", "",
            "commit c2", "Author: Bob <bob@example.com>", "Date:   2020-02-03 09:00:00 +0000", "", "    second", "",
            "1\t1\tsrc/A.java", "4\t0\tsrc/B.java", ""));
        // dsmOutputFormat=xml makes the matrices .xml, and the run flags turn off the steps this
        // test does not check.
        final Path out = run("projectName=udb", "inputFolder=" + tmp.resolve("in"), "outputFolder=" + tmp.resolve("out"),
            "sourceType=understand", "dependencyFilePath=project.udb", "revisionHistoryType=gittxt",
            "revisionHistoryPath=git.log", "revisionHistoryExtendedConfig=" + config, "dsmOutputFormat=xml", "runMetrics=off", "runReportDoc=off",
            "runClustering=off", "runArchissue=off", "runArchroot=off", "runCleanUpStructuralOutput=off");
        final Path res = out.resolve("dv8-analysis-result");

        assertEquals(List.of("src/A.java", "src/B.java"),
            new SimpleDependencyMatrixFileService().load(res.resolve("dsm/structure-dsm.dv8-dsm")).getVariables());
        final Map<String, String[]> measures = csv(res.resolve("file-measure-report.csv"));
        // LOC 12 comes from CountLineCode in the export.
        assertEquals("12", measures.get("src/A.java")[1]);
        // B changed in both commits.
        assertEquals("2.0", measures.get("src/B.java")[7]);
        // the header and a row per change of A and B; none for README.txt, named or empty
        final List<String> costs = Files.readAllLines(res.resolve("maintenance-costs/all-file-change-cost.csv"));
        // 5 rows: 1 + 2 for A + 2 for B.
        assertEquals(5, costs.size(), costs.toString());
        for (String file : List.of("dsm/history-dsm.xml", "dsm/merged-dsm.xml", "hotspot/active-hotspot-index.csv")) {
            assertTrue(Files.exists(res.resolve(file)), file);
        }
    }

    @Test
    void stepsPassNumbersAsGivenOutputFilesAndPatternsTheCommandsRead() {
        // Params go in as a map; only ArchReportParams and the command objects are used, not the
        // shell.
        final Map<String, String> map = new HashMap<>(Map.of("inputFolder", "/data", "outputFolder", "/out",
            "projectName", "p", "archrootFrequency", "3", "archrootPercentage", "0.8", "archissueCostBugCover", "5",
            "clusteringOutputFormat", "xml", "hotspotOutputFormat", "json", "revisionHistoryType", "svntxt"));
        final ArchReportParams params = new ArchReportParams(map);

        // Numbers reach the options as the same strings, so 0.8 stays 0.8.
        final List<String> root = new ArchRootCommand().getOptions(null, params);
        assertEquals("3", after(root, "-frequency"));
        assertEquals("0.8", after(root, "-percentage"));
        assertEquals("5", after(new ArchIssueCostCommand().getOptions(null, params), "-bugCover"));

        final List<String> drh = new ExportDrhClusterCommand().getOptions(null, params);
        // The output base joins outputFolder, projectName and the result path, without extension.
        assertEquals("/out/p/dv8-analysis-result/dsm/drh-clustering", after(drh, "-outputFile"));
        // clusteringOutputFormat=xml adds -xml.
        assertTrue(drh.contains("-xml"));

        final List<String> seed = new SeedHotspotDebtRoiCommand().getOptions(null, params);
        // hotspotOutputFormat json is what the seed command gets as -dsmFormat.
        assertEquals("json", after(seed, "-dsmFormat"));
        for (List<String> roi : List.of(seed, new ChangeHotspotDebtRoiCommand().getOptions(null, params))) {
            final String pattern = after(roi, "-dsmPattern");
            // The pattern takes any instance number and either extension, but only structure
            // matrices.
            assertTrue("3-sdsm.dv8-dsm".matches(pattern) && "12-sdsm.json".matches(pattern));
            assertFalse("12-hdsm.dv8-dsm".matches(pattern));
        }
        // svntxt selects the svn converter's command name.
        assertEquals("scm:history:svn:convert-matrix", new HistoryDsmCommand().getCommandName(params));
    }

    @Test
    void badParamsEndInTheReportErrors() throws IOException {
        // A params file that does not exist fails with FILE_READ_ERROR.
        DeviateException ex = assertThrows(DeviateException.class, () -> shell.execute("arch-report:arch-report",
            "-paramsFile", tmp.resolve("missing.properties").toString()));
        assertEquals(ErrorCodeRegistry.FILE_READ_ERROR, ex.getErrorCode());

        // sourceType=sql is not a source the report knows.
        ex = assertThrows(DeviateException.class, () -> run("projectName=x", "outputFolder=" + tmp.resolve("out"),
            "sourceType=sql", "dependencyFilePath=x.json"));
        assertEquals(ErrorCodeRegistry.INVALID_SOURCE_TYPE, ex.getErrorCode());

        Files.writeString(tmp.resolve("h.log"), "");
        final String[] params = {"projectName=x", "inputFolder=" + tmp, "outputFolder=" + tmp.resolve("out"),
            "sourceType=dsm", "dependencyFilePath=in.dv8-dsm", "revisionHistoryType=hg", "revisionHistoryPath=h.log",
            "runMetrics=off", "runReportDoc=off", "runClustering=off"};
        // The matrix is checked before the history type: in.dv8-dsm does not exist yet, so
        // INVALID_DSM_FILE comes first although hg is also wrong.
        ex = assertThrows(DeviateException.class, () -> run(params));
        assertEquals(ErrorCodeRegistry.INVALID_DSM_FILE, ex.getErrorCode());

        // Once the file exists, even empty, the run reaches the history type check.
        Files.writeString(tmp.resolve("in.dv8-dsm"), "");
        ex = assertThrows(DeviateException.class, () -> run(params));
        assertEquals(ErrorCodeRegistry.INVALID_REVISION_HISTORY_TYPE, ex.getErrorCode());
    }

    /**
     * Takes the element after the option; an absent option gives indexOf -1 and so the list's
     * first element.
     */
    private static String after(List<String> options, String option) {
        return options.get(options.indexOf(option) + 1);
    }

    /**
     * Each commit writes its (file, text) pairs, stages everything and commits with one author and
     * committer, each timestamp a day after the previous one so the history order is fixed.
     */
    private Path gitRepository() throws Exception {
        final Path repo = tmp.resolve("repo");
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            for (int c = 0; c < COMMITS.length; c++) {
                for (int f = 1; f < COMMITS[c].length; f += 2) {
                    final Path file = repo.resolve(COMMITS[c][f]);
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, COMMITS[c][f + 1]);
                }
                git.add().addFilepattern(".").call();
                final PersonIdent who = new PersonIdent("alice", "alice@example.com",
                    java.time.Instant.parse("2021-01-0" + (c + 1) + "T10:00:00Z"), java.time.ZoneOffset.UTC);
                git.commit().setMessage(COMMITS[c][0]).setAuthor(who).setCommitter(who).call();
            }
        }
        return repo;
    }

    /** Writes the params file, runs the report and returns the project output folder. */
    private Path run(String... params) throws IOException {
        // Params are joined one per line into a properties file, replaced on each call.
        final Path file = Files.writeString(tmp.resolve("params.properties"), String.join("\n", params));
        shell.execute("arch-report:arch-report", "-paramsFile", file.toString());
        // Split at the first = only, so a value may contain =; the result is
        // outputFolder/projectName.
        final Map<String, String> map = Stream.of(params).map(p -> p.split("=", 2))
            .collect(Collectors.toMap(p -> p[0], p -> p[1]));
        return Path.of(map.get("outputFolder")).resolve(map.get("projectName"));
    }

    /** CSV rows by their first cell, header included. */
    private static Map<String, String[]> csv(Path file) throws IOException {
        // Rows keyed by first cell; a later row with the same first cell replaces an earlier one.
        final Map<String, String[]> rows = new HashMap<>();
        try (Reader reader = Files.newBufferedReader(file); CSVReader csv = new CSVReader(reader)) {
            csv.readAll().forEach(row -> rows.put(row[0], row));
        }
        return rows;
    }
}

package com.zalritro.dv8.console.archreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opencsv.CSVReader;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * arch-report:arch-report through the shell, on a params file each test writes.
 */
class ArchReportCommandTest {

    private static ClassPathXmlApplicationContext context;
    private static Shell shell;

    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() {
        context = new ClassPathXmlApplicationContext("classpath:/META-INF/applicationConsoleContext.xml");
        shell = context.getBean("console:shell", Shell.class);
    }

    @AfterAll
    static void tearDown() {
        context.close();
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
        final Path repo = gitRepository();
        final Path out = run("projectName=shop", "inputFolder=" + dir, "outputFolder=" + dir.resolve("out"), "sourceType=code",
            "sourceCodePath=" + repo, "sourceCodeLanguage=java", "revisionHistoryType=git", "dsmOutputFormat=json",
            "clusteringOutputFormat=json", "hotspotDebtOutputFormat=csv", "archrootFrequency=2",
            "archrootPercentage=0.8");
        final Path res = out.resolve("dv8-analysis-result");

        for (String file : List.of("dsm/structure-dsm.dv8-dsm", "dsm/structure-dsm.json", "dsm/history-dsm.dv8-dsm",
            "dsm/history-dsm.json", "dsm/merged-dsm.dv8-dsm", "dsm/merged-dsm.json", "dsm/pkg-clustering.dv8-clsx",
            "dsm/pkg-clustering.json", "dsm/drh-clustering.dv8-clsx", "dsm/drh-clustering.json",
            "dsm/history-params-output.json", "maintenance-costs/all-file-change-cost.csv",
            "anti-pattern/anti-pattern-instances", "root/root-spaces/root-index.csv", "hotspot/active-hotspot",
            "analysis-summary.html", "file-measure-report.csv")) {
            assertTrue(Files.exists(res.resolve(file)), file);
        }
        assertEquals(List.of("app/model/Item.java", "app/shop/Book.java", "app/shop/Novel.java", "app/shop/Shelf.java"),
            new SimpleDependencyMatrixFileService().load(res.resolve("dsm/structure-dsm.dv8-dsm")).getVariables());

        // LOC from depends:metric, change counts from the four commits
        final Map<String, String[]> measures = csv(res.resolve("file-measure-report.csv"));
        assertEquals("3", measures.get("app/model/Item.java")[1]);
        assertEquals("6", measures.get("app/shop/Novel.java")[1]);
        assertEquals("4", measures.get("app/shop/Novel.java")[7]);
        assertEquals("1", measures.get("app/model/Item.java")[7]);

        final String html = Files.readString(res.resolve("analysis-summary.html"));
        assertTrue(html.contains("<td class=\"num\" id=\"sdsmnumberoffiles\">4</td>"), html);
        assertTrue(html.contains("<td class=\"num\" id=\"sdsmlocoffiles\">20</td>"), html);
        assertTrue(html.contains("<td class=\"num\" id=\"scmlogcommits\">4</td>"), html);

        final JsonNode project = new ObjectMapper().readTree(out.resolve("shop.dv8-proj").toFile());
        assertEquals("dv8-analysis-result/dsm/merged-dsm.dv8-dsm", project.get("matrices").get("merge").asText());
        assertEquals("dv8-analysis-result/analysis-summary.html", project.get("analysisSummaryPath").asText());
    }

    private Path gitRepository() throws Exception {
        final Path repo = dir.resolve("repo");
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
        final Path file = Files.writeString(dir.resolve("params.properties"), String.join("\n", params));
        shell.execute("arch-report:arch-report", "-paramsFile", file.toString());
        final Map<String, String> map = Stream.of(params).map(p -> p.split("=", 2))
            .collect(Collectors.toMap(p -> p[0], p -> p[1]));
        return Path.of(map.get("outputFolder")).resolve(map.get("projectName"));
    }

    /** CSV rows by their first cell, header included. */
    private static Map<String, String[]> csv(Path file) throws IOException {
        final Map<String, String[]> rows = new HashMap<>();
        try (Reader reader = Files.newBufferedReader(file); CSVReader csv = new CSVReader(reader)) {
            csv.readAll().forEach(row -> rows.put(row[0], row));
        }
        return rows;
    }
}

/*
 * Runs the history-matrix and change-cost commands for git repositories, git text logs and svn XML
 * logs through the shell, then checks the files they write. Inputs are written into the per-test
 * @TempDir, either as literal logs or as JGit repositories built on the fly. cells() reads a saved
 * matrix into a sorted map, and expected() builds the map a symmetric cochange matrix should give,
 * so one assertEquals compares whole matrices. rows() and issues() read the two CSVs that
 * change-cost writes into its output folder. Further tests cover date ranges, -maxCochangeCount,
 * filtering by an existing -matrix, name filtering set up through the extended.config system
 * property, and the error codes of missing inputs.
 */
package com.zalritro.dv8.console.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.opencsv.CSVReader;
import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.console.ConsoleTestSupport;
import com.zalritro.dv8.console.EmbeddedShell;
import com.zalritro.dv8.console.scm.history.ErrorCodeRegistry;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 022_scm history-matrix and change-cost commands run through the shell. The three commits of
 * GIT_LOG, SVN_LOG and the JGit repository touch A and B, then A and C, then A, B and C.
 */
class ScmCommandsTest extends ConsoleTestSupport {

    /**
     * Each commit block has a header, an author, a date with its own offset and a message, then
     * one line per file as added, tab, deleted, tab, path. Change-cost churn is added plus
     * deleted: src/A.java in c3 is 3 + 1 = 4.
     */
    static final String GIT_LOG = String.join("\n",
            "commit c1", "Author: Alice <alice@example.com>", "Date:   2020-01-02 10:11:12 +0100", "",
            "    PROJ-1 first", "", "2\t0\tsrc/A.java", "1\t0\tsrc/B.java", "",
            "commit c2", "Author: Bob <bob@example.com>", "Date:   2020-02-03 09:00:00 +0000", "",
            "    PROJ-2 second", "", "1\t1\tsrc/A.java", "4\t0\tsrc/C.java", "",
            "commit c3", "Author: Bob <bob@example.com>", "Date:   2020-03-04 09:00:00 +0000", "",
            "    cleanup", "", "3\t1\tsrc/A.java", "2\t0\tsrc/B.java", "1\t0\tsrc/C.java", "");

    /**
     * Revision 2 lists a directory path, /trunk/src/c, next to a file, and that path becomes a
     * matrix variable like a file. The dates use both fractional seconds and a non-UTC offset.
     */
    static final String SVN_LOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<log>\n"
            + "<logentry revision=\"1\"><author>alice</author><date>2020-01-02T10:11:12.123456Z</date><paths>"
            + "<path kind=\"file\" action=\"A\">/trunk/src/A.java</path>"
            + "<path kind=\"file\" action=\"A\">/trunk/src/B.java</path></paths><msg>PROJ-1 first</msg></logentry>\n"
            + "<logentry revision=\"2\"><author>bob</author><date>2020-02-03T09:00:00+01:00</date><paths>"
            + "<path kind=\"file\" action=\"M\">/trunk/src/A.java</path>"
            + "<path kind=\"dir\" action=\"R\" copyfrom-rev=\"1\">/trunk/src/c</path></paths><msg>PROJ-2 second</msg></logentry>\n"
            + "<logentry revision=\"3\"><author>bob</author><date>2020-03-04T09:00:00Z</date><paths>"
            + "<path kind=\"file\" action=\"D\">/trunk/src/B.java</path></paths><msg>cleanup</msg></logentry>\n"
            + "</log>\n";

    /**
     * JUnit gives each test a new empty folder, so outputs such as git.dv8-dsm never carry over
     * between tests.
     */
    @TempDir
    Path tmp;

    /** Non-empty cells of a saved matrix as "source>target" = weight, plus "types" = type names. */
    static Map<String, Object> cells(Path dsm) {
        // load comes from ConsoleTestSupport and reads the saved .dv8-dsm file.
        final DependencyMatrix<String> m = load(dsm);
        final Map<String, Object> result = new TreeMap<>();
        for (int i = 0; i < m.getSize(); i++) {
            for (int j = 0; j < m.getSize(); j++) {
                for (Dependency<String> d : m.get(i, j)) {
                    // Keys are "source>target", so a second dependency on the same pair of names
                    // would overwrite the first rather than add to it.
                    result.put(d.getSource() + ">" + d.getTarget(), d.getWeight());
                }
            }
        }
        // The variable count is checked too, so a variable with no cells, or one that is missing,
        // still changes the map.
        result.put("variables", m.getVariables().size());
        // Only the first dependency type's name is recorded. A matrix holding several types would
        // show just one here.
        result.put("types", m.getDependencyTypes().iterator().next().getName());
        return result;
    }

    /**
     * Arguments after the count come in triples (source, target, weight). For example, expected(2,
     * "A", "B", 2) gives {A>B=2.0, B>A=2.0, types=Cochange, variables=2}.
     */
    static Map<String, Object> expected(int variables, Object... pairsAndWeights) {
        final Map<String, Object> result = new TreeMap<>();
        for (int i = 0; i < pairsAndWeights.length; i += 3) {
            // The weight is widened to double so that a literal 2 compares equal to the 2.0 weight
            // read back by cells(). An Integer and a Double never compare equal in a map.
            final double w = ((Number) pairsAndWeights[i + 2]).doubleValue();
            result.put(pairsAndWeights[i] + ">" + pairsAndWeights[i + 1], w);
            // Cochange is symmetric, so each pair is stored in both directions, just as the matrix
            // holds one cell each way.
            result.put(pairsAndWeights[i + 1] + ">" + pairsAndWeights[i], w);
        }
        result.put("variables", variables);
        result.put("types", "Cochange");
        return result;
    }

    /** Rows of a change-cost CSV as "file churn issue commit", blank file names filled in, sorted. */
    static List<String> rows(Path csv) throws Exception {
        final List<String> result = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(csv); CSVReader csvReader = new CSVReader(reader)) {
            // readNext consumes the header row here, so readAll below returns data rows only.
            assertEquals(List.of("FileName", "Churn", "IssueId", "CommitId"), List.of(csvReader.readNext()));
            String file = null;
            for (String[] row : csvReader.readAll()) {
                // A blank first column means the row belongs to the last named file. If the very
                // first row were blank, the text would start with "null".
                file = row[0].isEmpty() ? file : row[0];
                // An empty issue id leaves two spaces between churn and commit, which is why the
                // expectations contain "1  c3".
                result.add(file + " " + row[1] + " " + row[2] + " " + row[3]);
            }
        }
        // Sorting in natural order makes the comparison independent of the order in which the
        // command writes its rows.
        result.sort(null);
        return result;
    }

    static List<String> issues(Path csv) throws Exception {
        final List<String> lines = new ArrayList<>(Files.readAllLines(csv));
        // The quoted header must come first; only the id lines after it are sorted and returned.
        assertEquals("\"IssueId\"", lines.remove(0));
        lines.sort(null);
        return lines;
    }

    Path input(String name, String text) throws Exception {
        return Files.writeString(tmp.resolve(name), text);
    }

    /** A git repository whose three commits change the same files as GIT_LOG, by the same lines. */
    static List<String> makeRepository(Path repo) throws Exception {
        // Each row holds the message followed by pairs of file name and full new content, chosen
        // so the line diffs match GIT_LOG. For example, A.java going from "a1\nx2\n" to
        // "a1\ny2\ny3\ny4\n" deletes one line and adds three.
        final String[][] commits = {
                {"PROJ-1 first", "A.java", "a1\na2\n", "B.java", "b1\n"},
                {"PROJ-2 second", "A.java", "a1\nx2\n", "C.java", "c1\nc2\nc3\nc4\n"},
                {"cleanup", "A.java", "a1\ny2\ny3\ny4\n", "B.java", "b1\nb2\nb3\n", "C.java", "c1\nc2\nc3\nc4\nc5\n"}};
        // Day counts since the epoch. Each is multiplied by the milliseconds in a day, then
        // 36,000,000 ms (ten hours) is added to fix the time within the day.
        final long[] days = {18263, 18295, 18325};
        final List<String> ids = new ArrayList<>();
        // The files are written under src/, which must exist first, so that paths in the
        // repository read src/A.java like those in GIT_LOG.
        Files.createDirectories(repo.resolve("src"));
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            for (int c = 0; c < commits.length; c++) {
                for (int f = 1; f < commits[c].length; f += 2) {
                    Files.writeString(repo.resolve("src").resolve(commits[c][f]), commits[c][f + 1]);
                }
                git.add().addFilepattern(".").call();
                final PersonIdent who = new PersonIdent("alice", "alice@example.com",
                        new Date(days[c] * 86_400_000L + 36_000_000L), TimeZone.getTimeZone("UTC"));
                // Author and committer get the same fixed time, and the ids are returned in commit
                // order so tests can build the expected CSV rows.
                ids.add(git.commit().setMessage(commits[c][0]).setAuthor(who).setCommitter(who).call().getName());
            }
        }
        return ids;
    }

    @Test
    void gitConvertMatrix() throws Exception {
        final Path repo = tmp.resolve("repo");
        makeRepository(repo);
        shell.execute("scm:history:git:convert-matrix", "-outputFile", tmp.resolve("git").toString(), repo.toString());
        // A and B change together in commits 1 and 3, giving 2. A and C change together in 2 and
        // 3, giving 2. B and C change together only in 3, giving 1.
        assertEquals(expected(3, "src/A.java", "src/B.java", 2, "src/A.java", "src/C.java", 2,
                "src/B.java", "src/C.java", 1), cells(tmp.resolve("git.dv8-dsm")));
    }

    /** Writes one line more into each file and commits them on the given day; returns the commit id. */
    static String commit(Git git, long day, String message, String... files) throws Exception {
        // Appending one line to each listed file makes every file change with a churn of 1. A file
        // that does not exist yet is created.
        for (String file : files) {
            final Path path = git.getRepository().getWorkTree().toPath().resolve(file);
            Files.writeString(path, (Files.exists(path) ? Files.readString(path) : "") + day + "\n");
        }
        git.add().addFilepattern(".").call();
        // The commit time is midnight UTC of the given day, so the commits are ordered by their
        // day argument.
        final PersonIdent who = new PersonIdent("alice", "alice@example.com", new Date(day * 86_400_000L),
                TimeZone.getTimeZone("UTC"));
        return git.commit().setMessage(message).setAuthor(who).setCommitter(who).call().getName();
    }

    @Test
    void gitHistoryDiffsEachCommitWithItsParentAndMergesListNoFiles() throws Exception {
        final Path repo = tmp.resolve("merged");
        final List<String> ids = new ArrayList<>();
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            ids.add(commit(git, 1, "first", "A.java", "B.java", "C.java"));
            // The current branch name is read rather than assumed, because the default branch name
            // depends on the git configuration.
            final String trunk = git.getRepository().getBranch();
            git.checkout().setCreateBranch(true).setName("x").call();
            ids.add(commit(git, 2, "on x", "A.java"));
            git.checkout().setName(trunk).call();
            ids.add(commit(git, 3, "on trunk", "B.java"));
            // The merge is left uncommitted so that commit() below records it with a chosen time.
            // Because no files are passed, the merge commit itself changes no file content.
            git.merge().include(git.getRepository().resolve("x")).setCommit(false).call();
            commit(git, 4, "merge");
        }
        shell.execute("scm:history:git:convert-matrix", "-outputFile", tmp.resolve("git").toString(), repo.toString());
        // Every pair has weight 1 and comes from the first commit alone. The branch commits each
        // touch a single file, and the merge adds no pair.
        assertEquals(expected(3, "A.java", "B.java", 1, "A.java", "C.java", 1, "B.java", "C.java", 1),
                cells(tmp.resolve("git.dv8-dsm")));
        shell.execute("scm:history:git:change-cost", "-outputFolder", tmp.resolve("cc").toString(), repo.toString());
        // No row carries the merge commit's id, and with no -regex the issue column stays empty.
        final List<String> expected = new ArrayList<>(List.of("A.java 1  " + ids.get(0), "A.java 1  " + ids.get(1),
                "B.java 1  " + ids.get(0), "B.java 1  " + ids.get(2), "C.java 1  " + ids.get(0)));
        expected.sort(null);
        assertEquals(expected, rows(tmp.resolve("cc/all-file-change-cost.csv")));
    }

    @Test
    void gitTxtConvertMatrix() throws Exception {
        shell.execute("scm:history:gittxt:convert-matrix", "-outputFile", tmp.resolve("txt").toString(),
                input("history.txt", GIT_LOG).toString());
        assertEquals(expected(3, "src/A.java", "src/B.java", 2, "src/A.java", "src/C.java", 2,
                "src/B.java", "src/C.java", 1), cells(tmp.resolve("txt.dv8-dsm")));
    }

    @Test
    void svnConvertMatrix() throws Exception {
        // Revision 1 pairs A with B and revision 2 pairs A with the directory path, so the
        // directory counts as the third variable.
        shell.execute("scm:history:svn:convert-matrix", "-outputFile", tmp.resolve("svn").toString(),
                input("log.xml", SVN_LOG).toString());
        // revision 3 changes one path only: B gets no new cell
        assertEquals(expected(3, "/trunk/src/A.java", "/trunk/src/B.java", 1, "/trunk/src/A.java", "/trunk/src/c", 1),
                cells(tmp.resolve("svn.dv8-dsm")));
    }

    @Test
    void gitChangeCost() throws Exception {
        final Path repo = tmp.resolve("repo");
        final List<String> ids = makeRepository(repo);
        // Issue ids are taken from commit messages with the regex and written in lower case. The
        // message "cleanup" matches nothing, so c3 rows have an empty issue.
        shell.execute("scm:history:git:change-cost", "-regex", "PROJ-[0-9]+", "-outputFolder",
                tmp.resolve("cc").toString(), repo.toString());
        final String c1 = ids.get(0), c2 = ids.get(1), c3 = ids.get(2);
        // Churn per row is added plus deleted lines from makeRepository's edits. A.java is 1 + 1 =
        // 2 in c2 and 3 + 1 = 4 in c3, and C.java is 4 in c2.
        final List<String> expected = new ArrayList<>(List.of("src/A.java 2 proj-1 " + c1, "src/A.java 2 proj-2 " + c2,
                "src/A.java 4  " + c3, "src/B.java 1 proj-1 " + c1, "src/B.java 2  " + c3,
                "src/C.java 4 proj-2 " + c2, "src/C.java 1  " + c3));
        expected.sort(null);
        assertEquals(expected, rows(tmp.resolve("cc/all-file-change-cost.csv")));
        // The issue list holds each matched id once, quoted and lower-cased.
        assertEquals(List.of("\"proj-1\"", "\"proj-2\""), issues(tmp.resolve("cc/target-issue-id-list.csv")));
    }

    @Test
    void gitTxtChangeCost() throws Exception {
        shell.execute("scm:history:gittxt:change-cost", "-regex", "PROJ-[0-9]+", "-outputFolder",
                tmp.resolve("cc").toString(), input("history.txt", GIT_LOG).toString());
        // With a text log, the commit ids are the names from the "commit" header lines, here c1 to
        // c3.
        assertEquals(List.of("src/A.java 2 proj-1 c1", "src/A.java 2 proj-2 c2", "src/A.java 4  c3",
                "src/B.java 1 proj-1 c1", "src/B.java 2  c3", "src/C.java 1  c3", "src/C.java 4 proj-2 c2"),
                rows(tmp.resolve("cc/all-file-change-cost.csv")));
        assertEquals(List.of("\"proj-1\"", "\"proj-2\""), issues(tmp.resolve("cc/target-issue-id-list.csv")));
    }

    @Test
    void regexKeepsItsUpperCaseClasses() throws Exception {
        // \S must keep its meaning, "not whitespace". If the pattern were lower-cased it would
        // read \s and match neither id, so getting both ids back shows the class survived.
        shell.execute("scm:history:gittxt:change-cost", "-regex", "PROJ-\\S+", "-outputFolder",
                tmp.resolve("cc").toString(), input("history.txt", GIT_LOG).toString());
        assertEquals(List.of("\"proj-1\"", "\"proj-2\""), issues(tmp.resolve("cc/target-issue-id-list.csv")));
    }

    @Test
    void svnChangeCost() throws Exception {
        // The lower-case regex still matches "PROJ-1", so matching ignores case. The revision
        // numbers stand in the commit column, and B.java's deletion in revision 3 still gives a
        // row.
        shell.execute("scm:history:svntxt:change-cost", "-regex", "proj-[0-9]+", "-outputFolder",
                tmp.resolve("cc").toString(), input("log.xml", SVN_LOG).toString());
        // svn gives no line counts, so the churn is 0
        assertEquals(List.of("/trunk/src/A.java 0 proj-1 1", "/trunk/src/A.java 0 proj-2 2", "/trunk/src/B.java 0  3",
                "/trunk/src/B.java 0 proj-1 1", "/trunk/src/c 0 proj-2 2"),
                rows(tmp.resolve("cc/all-file-change-cost.csv")));
        assertEquals(List.of("\"proj-1\"", "\"proj-2\""), issues(tmp.resolve("cc/target-issue-id-list.csv")));
    }

    @Test
    void startAndStopKeepTheCommitsInsideTheRange() throws Exception {
        final String log = input("history.txt", GIT_LOG).toString();
        // The start equals c2's own timestamp, so a commit exactly at the start is kept. c1 falls
        // before the start and c3 after the stop.
        final String[] range = {"-start", "2020-02-03T09:00:00Z", "-stop", "2020-03-01T00:00:00+01:00"};
        shell.execute("scm:history:gittxt:convert-matrix", range[0], range[1], range[2], range[3],
                "-outputFile", tmp.resolve("m").toString(), log);
        // Only c2 is left, so the matrix has just the two variables it touches, paired with weight
        // 1.
        assertEquals(expected(2, "src/A.java", "src/C.java", 1), cells(tmp.resolve("m.dv8-dsm")));
        shell.execute("scm:history:gittxt:change-cost", range[0], range[1], range[2], range[3],
                "-outputFolder", tmp.resolve("cc").toString(), log);
        assertEquals(List.of("src/A.java 2  c2", "src/C.java 4  c2"), rows(tmp.resolve("cc/all-file-change-cost.csv")));
        // without -regex no commit has an issue id
        assertEquals(List.of(), issues(tmp.resolve("cc/target-issue-id-list.csv")));
    }

    @Test
    void maxCochangeCountSkipsLargerCommits() throws Exception {
        final String log = input("history.txt", GIT_LOG).toString();
        // c3 changes three files, more than the limit of 2, so it is skipped. c1 and c2 each
        // change two files and count.
        shell.execute("scm:history:gittxt:convert-matrix", "-maxCochangeCount", "2",
                "-outputFile", tmp.resolve("m").toString(), log);
        assertEquals(expected(3, "src/A.java", "src/B.java", 1, "src/A.java", "src/C.java", 1),
                cells(tmp.resolve("m.dv8-dsm")));
        shell.execute("scm:history:gittxt:change-cost", "-maxCochangeCount", "2",
                "-outputFolder", tmp.resolve("cc").toString(), log);
        assertEquals(List.of("src/A.java 2  c1", "src/A.java 2  c2", "src/B.java 1  c1", "src/C.java 4  c2"),
                rows(tmp.resolve("cc/all-file-change-cost.csv")));
        // The limit must be a whole number: "2.5" fails with its own error code instead of being
        // rounded.
        final DeviateException ex = assertThrows(DeviateException.class, () -> shell.execute(
                "scm:history:gittxt:convert-matrix", "-maxCochangeCount", "2.5", log));
        assertEquals(ErrorCodeRegistry.INVALID_MAX_COCHANGE_COUNT, ex.getErrorCode());
    }

    @Test
    void matrixOptionKeepsOnlyItsVariables() throws Exception {
        shell.execute("scm:history:gittxt:convert-matrix", "-outputFile", tmp.resolve("ab").toString(),
                input("ab.txt", GIT_LOG.substring(0, GIT_LOG.indexOf("commit c2"))).toString());
        shell.execute("scm:history:gittxt:convert-matrix", "-matrix", tmp.resolve("ab.dv8-dsm").toString(),
                "-outputFile", tmp.resolve("m").toString(), input("history.txt", GIT_LOG).toString());
        // With -matrix, only the variables of that matrix survive. A and B change together in c1
        // and c3, giving weight 2, and C is dropped.
        assertEquals(expected(2, "src/A.java", "src/B.java", 2), cells(tmp.resolve("m.dv8-dsm")));
    }

    @Test
    void namesTheNameProcessorsRejectAreDroppedWithoutAMatrix() throws Exception {
        // Adds a README.txt path to revision 1, so the name filter has a non-Java name to reject.
        final Path log = input("log.xml", SVN_LOG.replace("</paths><msg>PROJ-1",
                "<path kind=\"file\" action=\"A\">/trunk/README.txt</path></paths><msg>PROJ-1"));
        // A new EmbeddedShell is created only after the property points at the config file. The
        // finally block clears the property so later tests are not affected.
        System.setProperty("extended.config", input("names.xml", JAVA_NAMES_CONFIG).toString());
        try (EmbeddedShell sdk = new EmbeddedShell()) {
            sdk.run("scm:history:svn:convert-matrix", "-outputFile", tmp.resolve("java").toString(), log.toString());
        } finally {
            System.clearProperty("extended.config");
        }
        // README.txt and the directory path /trunk/src/c are both gone. Revision 2 therefore adds
        // no pair, and only A and B remain.
        assertEquals(expected(2, "/trunk/src/A.java", "/trunk/src/B.java", 1), cells(tmp.resolve("java.dv8-dsm")));
    }

    @Test
    void matchAllKeepsOnlyNamesWithEveryAffix() throws Exception {
        final Path log = input("log.xml", SVN_LOG.replace("</paths><msg>PROJ-1",
                "<path kind=\"file\" action=\"A\">/trunk/doc/X.java</path></paths><msg>PROJ-1"));
        // matchAll and a prefix are inserted before the suffix property, so a name must carry both
        // affixes. /trunk/doc/X.java has the suffix but not the prefix.
        System.setProperty("extended.config", input("names.xml", JAVA_NAMES_CONFIG.replace("<property name=\"suffix\"",
                "<property name=\"matchAll\" value=\"true\"/><property name=\"prefix\" value=\"/trunk/src/\"/>"
                + "<property name=\"suffix\"")).toString());
        try (EmbeddedShell sdk = new EmbeddedShell()) {
            sdk.run("scm:history:svn:convert-matrix", "-outputFile", tmp.resolve("src").toString(), log.toString());
        } finally {
            System.clearProperty("extended.config");
        }
        assertEquals(expected(2, "/trunk/src/A.java", "/trunk/src/B.java", 1), cells(tmp.resolve("src.dv8-dsm")));
    }

    @Test
    void missingInputsEndInTheirErrors() throws Exception {
        DeviateException ex = assertThrows(DeviateException.class, () -> shell.execute(
                "scm:history:git:convert-matrix", tmp.toString()));
        // tmp exists but holds no repository, which gives the import error rather than a
        // file-not-found error.
        assertEquals(ErrorCodeRegistry.IMPORT_REPO_ERROR, ex.getErrorCode());
        ex = assertThrows(DeviateException.class, () -> shell.execute(
                "scm:history:svn:convert-matrix", tmp.resolve("none.xml").toString()));
        assertEquals(ErrorCodeRegistry.HISTORY_FILE_NOT_FOUND, ex.getErrorCode());
        ex = assertThrows(DeviateException.class, () -> shell.execute(
                "scm:history:gittxt:change-cost", tmp.resolve("none.txt").toString()));
        // Change-cost has its own ErrorCodeRegistry, so it is named in full here beside the
        // imported history one.
        assertEquals(com.zalritro.dv8.console.scm.changecost.ErrorCodeRegistry.HISTORY_FILE_NOT_FOUND, ex.getErrorCode());
        // This command fails with UnsupportedOperationException, not DeviateException.
        assertThrows(UnsupportedOperationException.class, () -> shell.execute("scm:convert-json-history", "h.json"));
    }
}

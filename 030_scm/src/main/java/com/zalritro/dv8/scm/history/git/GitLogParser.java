/*
 * Parses git log text into HistoryEntry objects. Each line starting with "commit " opens an entry.
 * The lines up to the next such line are sorted into the date, the author, the change lines that
 * start with a digit, and message text. Change lines carry added and deleted counts and a path,
 * and a rename written with braces yields both the old and the new path. All members are static.
 */
package com.zalritro.dv8.scm.history.git;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.scm.ErrorCodeRegistry;
import com.zalritro.dv8.scm.history.HistoryEntry;
import com.zalritro.dv8.scm.history.HistoryPath;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GitLogParser {

    private static final String REVISION_TAG = "commit ";
    private static final String DATE_TAG = "Date:   ";
    private static final String AUTHOR_TAG = "Author: ";
    private static final String RENAME_PATTERN = "\\{(.*?)=>(.*?)\\}";
    public static final String BOUNDARY_REPLACE_PATTERN = "\\{.*\\}";
    public static final String MIDDLE_REPLACE_PATTERN = "\\{.*\\}(/|\\\\)";
    public static final String PATH_CHANGED_DELIMITER = "=>";

    protected GitLogParser() {
    }

    public static List<HistoryEntry> load(final InputStream in) throws IOException {

        final List<HistoryEntry> entries = new ArrayList<>();

        // Read git log output from in.
        final BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

        // Starting from an empty line makes the first pass of the loop read from the stream.
        String line = "";
        int lineNo = 0;
        try {

            // The inner loop stops on the next "commit " line it has already read; this first
            // condition reuses that line rather than reading past it, so no entry is lost. Lines
            // before the first commit are read and ignored.
            while ((line != null && line.startsWith(REVISION_TAG))
                    || (line = br.readLine()) != null) {

                // The "commit " line that ended the inner loop is counted here, because the inner
                // loop stops before counting it.
                lineNo++;

                if (line.startsWith(REVISION_TAG)) {
                    final HistoryEntry entry = new HistoryEntry();

                    entry.setId(line.replace(REVISION_TAG, ""));
                    final StringBuilder msg = new StringBuilder();
                    while ((line = br.readLine()) != null && !line.startsWith(REVISION_TAG)) {
                        lineNo++;

                        if (line.startsWith(DATE_TAG)) {
                            final StringBuilder sb = new StringBuilder();
                            // A line such as "Date:   YYYY-MM-DD hh:mm:ss +hhmm" becomes
                            // "YYYY-MM-DDThh:mm:ss+hhmm". Inserting ":" before the last two
                            // characters then gives "+hh:mm", which OffsetDateTime.parse accepts.
                            // A date in another layout makes parse throw DateTimeParseException,
                            // which the IOException handler below does not catch.
                            sb.append(line.replace(DATE_TAG, "").replaceFirst(" ", "T").replace(" ",
                                    ""));
                            sb.insert(sb.length() - 2, ":");
                            entry.setDate(OffsetDateTime.parse(sb.toString()));
                            continue;
                        }

                        if (line.startsWith(AUTHOR_TAG)) {
                            entry.setCommitter(line.replace(AUTHOR_TAG, ""));
                            continue;
                        }

                        // Lines for changed files begin with a digit
                        if (line.length() > 0 && Character.isDigit(line.charAt(0))) {
                            // Parse lines of the form
                            // x y path
                            // where x is lines added, y is lines deleted and
                            // path is the file path
                            final List<HistoryPath> pathList = getHistoryPaths(line);
                            for (final HistoryPath path : pathList) {
                                entry.add(path);
                            }

                            continue;
                        }

                        // Save message while reading.
                        msg.append(line.trim()).append(" ");
                    }

                    entry.setMessage(msg.toString().trim().toLowerCase());

                    entries.add(entry);

                }

            }
        } catch (final IOException ex) {

            // The line counter reached when reading failed is passed as the "line" argument.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.PARSE_GIT_LOG_ERROR, ex, "line",
                    lineNo);

        } finally {
            // Closing the reader also closes the given InputStream.
            br.close();
        }

        return entries;
    }

    private static List<HistoryPath> getHistoryPaths(final String line) {
        final List<HistoryPath> pathList = new ArrayList<>();
        // The first two fields are the added and deleted counts; all remaining fields form the
        // path.
        final String[] result = line.split("\\s+");

        final int addLoc = Integer.parseInt(result[0]);
        final int delLoc = Integer.parseInt(result[1]);

        final String filePath = getFilePathString(result);

        final Pattern pattern = Pattern.compile(RENAME_PATTERN);
        final Matcher matcher = pattern.matcher(filePath);

        // we Only have one path for no renamed file and folder
        if (!matcher.find()) {
            for (final String path : filePath.split(PATH_CHANGED_DELIMITER)) {
                pathList.add(getHistoryPath(addLoc, delLoc, path));
            }

            return pathList;
        }
        // For "src/{a=>b}/X.java", group 1 is "a" and group 2 is "b", giving "src/a/X.java" and
        // "src/b/X.java".
        final String prevPath = extractPath(filePath, matcher.group(1));
        final String newPath = extractPath(filePath, matcher.group(2));

        // if the renamed path is valid, we have to add two path instead of one
        pathList.add(getHistoryPath(addLoc, delLoc, prevPath));
        pathList.add(getHistoryPath(addLoc, delLoc, newPath));

        return pathList;
    }

    private static String getFilePathString(final String[] result) {
        final StringBuilder builder = new StringBuilder();

        // Fields are joined without spaces, so "src/{a", "=>", "b}/X.java" becomes
        // "src/{a=>b}/X.java", which is why RENAME_PATTERN allows no spaces around "=>".
        for (int i = 2; i < result.length; i++) {
            builder.append(result[i]);
        }
        return builder.toString().trim();
    }

    private static String extractPath(String filePath, final String replacement) {
        // When one side of a rename inside a path is empty, the brace group and the separator
        // after it are both removed, so "src/{=>b}/X.java" gives "src/X.java" rather than
        // "src//X.java".
        if (replacement.isEmpty() && isReplacementInMiddle(filePath)) {
            filePath =
                    filePath.replaceFirst(MIDDLE_REPLACE_PATTERN, Matcher.quoteReplacement(replacement));
        } else {
            filePath = filePath.replaceFirst(BOUNDARY_REPLACE_PATTERN, Matcher.quoteReplacement(replacement));
        }

        return filePath;
    }

    private static boolean isReplacementInMiddle(final String filePath) {
        return !filePath.startsWith("{") && !filePath.endsWith("}");
    }

    /**
     * The type depends only on whether the path contains a dot: "src/a/X.java" is FILE and "src/a"
     * is DIRECTORY.
     */
    private static HistoryPath getHistoryPath(final int addLoc, final int delLoc, final String filePath) {
        final HistoryPath path = new HistoryPath();
        path.setType(HistoryPath.Type.FILE);
        if (!filePath.contains(".")) {
            path.setType(HistoryPath.Type.DIRECTORY);
        }
        path.setLinesAdded(addLoc);
        path.setLinesDeleted(delLoc);
        path.setPath(filePath);
        return path;
    }

}

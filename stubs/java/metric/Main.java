/*
 * Stand-in for the third-party "metric" library, which no registry serves. Written from the
 * calls in 024_dependsparser (DependsMetricParserService) and the columns the program reads back,
 * not from the library's source.
 */
package metric;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes {@code <dir>/<output>.csv}: the header {@code Language,File,LOC}, then one row per source
 * file of a registered language with its lines of code (lines holding something besides blanks and
 * comments).
 */
public class Main {

    void executeCommand(MetricCommand cmd) throws IOException {
        Path root = Paths.get(cmd.src).toAbsolutePath().normalize();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(p -> Files.isRegularFile(p) && language(p) != null).sorted()
                .collect(Collectors.toList());
        }
        Path out = Paths.get(cmd.dir).resolve(cmd.output + ".csv");
        Files.createDirectories(out.toAbsolutePath().getParent());
        try (BufferedWriter writer = Files.newBufferedWriter(out)) {
            writer.write("Language,File,LOC");
            writer.newLine();
            for (Path file : files) {
                Path path = cmd.relativeNames ? root.relativize(file) : file;
                String name = "unix".equalsIgnoreCase(cmd.pathFormat) ? path.toString().replace('\\', '/')
                    : path.toString();
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                writer.write(language(file) + "," + quote(name) + "," + linesOfCode(text));
                writer.newLine();
            }
        }
    }

    private static String language(Path file) {
        String name = file.getFileName().toString();
        for (Map.Entry<String, String> e : LangRegister.LANGUAGES.entrySet()) {
            if (name.endsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String quote(String value) {
        return value.contains(",") || value.contains("\"") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    /** Counts the lines with a character outside comments that is not white space. */
    static int linesOfCode(String s) {
        int count = 0;
        boolean code = false;
        boolean blockComment = false;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                count += code ? 1 : 0;
                code = false;
            } else if (blockComment) {
                if (s.startsWith("*/", i)) {
                    blockComment = false;
                    i++;
                }
            } else if (s.startsWith("//", i)) {
                while (i + 1 < n && s.charAt(i + 1) != '\n') {
                    i++;
                }
            } else if (s.startsWith("/*", i)) {
                blockComment = true;
                i++;
            } else if (c == '"' || c == '\'') {
                code = true;
                // a literal ends at its closing quote (or the line end); comment marks inside it are text
                while (i + 1 < n && s.charAt(i + 1) != c && s.charAt(i + 1) != '\n') {
                    i += s.charAt(i + 1) == '\\' ? 2 : 1;
                }
                i += i + 1 < n && s.charAt(i + 1) == c ? 1 : 0;
            } else if (!Character.isWhitespace(c)) {
                code = true;
            }
        }
        return count + (code ? 1 : 0);
    }
}

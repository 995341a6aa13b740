/*
 * Stand-in for the third-party "depends" library, which no registry serves. Written from the
 * calls in 024_dependsparser (DependsParserService) and from the JSON matrix format that
 * core:convert-matrix reads, not from the library's source.
 */
package depends;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import depends.extractor.LangProcessorRegistration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads the Java sources under the input folder and writes {@code <dir>/<output>.json}: the
 * variables are the source files, the cells the Import, Extend and Implement dependencies between
 * them (the value of a type is the number of such dependencies). With {@code --detail} each cell
 * also lists its dependencies (source and target type, line numbers).
 */
public class Main {

    /**
     * The depends library parses sources with language grammars and records many kinds of
     * relation, such as calls, uses and object creation. This stub instead scans the text with
     * these regular expressions. It finds only Import, Extend and Implement dependencies between
     * types declared in the scanned files.
     */
    private static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s+([\\w.\\s]+?)\\s*;");

    private static final Pattern IMPORT = Pattern
        .compile("\\bimport\\s+(static\\s+)?([\\w\\s.]+?)(\\s*\\.\\s*\\*)?\\s*;");

    private static final Pattern TYPE = Pattern.compile("\\b(class|interface|enum|record)\\s+(\\w+)");

    private static final Pattern HEADER = Pattern
        .compile("\\b(extends|implements|permits)\\b([\\s\\S]*?)(?=\\b(?:extends|implements|permits)\\b|$)");

    private Main() {
    }

    static void executeCommand(DependsCommand cmd) throws IOException {
        String extension = LangProcessorRegistration.getRegistry().langProcessors
            .get(cmd.lang.toLowerCase(Locale.ROOT));
        // The depends library also reads other languages, among them C++ and Python. This stub
        // accepts Java only and throws for any other language.
        if (!".java".equals(extension)) {
            throw new IllegalArgumentException("Language not supported: " + cmd.lang);
        }
        Path root = Paths.get(cmd.src).toAbsolutePath().normalize();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(extension)).sorted()
                .collect(Collectors.toList());
        }
        List<SourceFile> sources = new ArrayList<>();
        Map<String, TypeDecl> types = new TreeMap<>();
        for (int i = 0; i < files.size(); i++) {
            SourceFile source = new SourceFile(i, files.get(i));
            sources.add(source);
            for (TypeDecl type : source.topLevel) {
                types.putIfAbsent(type.name, type);
            }
        }

        Map<Integer, Map<Integer, Cell>> cells = new TreeMap<>();
        for (SourceFile source : sources) {
            for (Import imp : source.imports) {
                List<TypeDecl> targets = new ArrayList<>();
                TypeDecl target = resolveQualified(types, imp.name);
                if (target != null) {
                    targets.add(target);
                } else if (imp.onDemand) {
                    types.values().stream().filter(t -> t.name.equals(imp.name + "." + t.simpleName))
                        .forEach(targets::add);
                }
                String from = source.topLevel.isEmpty() ? source.path.toString() : source.topLevel.get(0).name;
                for (TypeDecl t : targets) {
                    addDependency(cells, source, t, "Import", from, imp.line);
                }
            }
            for (TypeDecl decl : source.declared) {
                for (String[] ref : decl.supertypes) {
                    TypeDecl target = resolve(types, source, ref[1]);
                    if (target != null) {
                        addDependency(cells, source, target, ref[0], decl.name, decl.line);
                    }
                }
            }
        }

        Map<String, Object> json = new LinkedHashMap<>();
        json.put("@schemaVersion", "1.0");
        json.put("name", cmd.output);
        json.put("variables", sources.stream().map(s -> name(cmd, root, s.path)).collect(Collectors.toList()));
        List<Map<String, Object>> cellList = new ArrayList<>();
        cells.forEach((src, row) -> row.forEach((dest, cell) -> {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("src", src);
            c.put("dest", dest);
            c.put("values", cell.values);
            if (cmd.detail) {
                c.put("details", cell.details);
            }
            cellList.add(c);
        }));
        json.put("cells", cellList);

        // The depends library can write further output formats chosen by a command option. This
        // stub always writes one JSON file.
        Path out = Paths.get(cmd.dir).resolve(cmd.output + ".json");
        Files.createDirectories(out.toAbsolutePath().getParent());
        new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValue(out.toFile(), json);
    }

    private static String name(DependsCommand cmd, Path root, Path file) {
        Path path = cmd.relativeNames ? root.relativize(file) : file;
        return "unix".equalsIgnoreCase(cmd.pathFormat) ? path.toString().replace('\\', '/') : path.toString();
    }

    private static void addDependency(Map<Integer, Map<Integer, Cell>> cells, SourceFile from, TypeDecl to,
        String type, String fromObject, int fromLine) {
        if (from.index == to.file.index) {
            return;
        }
        Cell cell = cells.computeIfAbsent(from.index, k -> new TreeMap<>()).computeIfAbsent(to.file.index,
            k -> new Cell());
        cell.values.merge(type, 1.0, Double::sum);
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("src", location(fromObject, fromLine));
        detail.put("dest", location(to.name, to.line));
        detail.put("type", type);
        cell.details.add(detail);
    }

    private static Map<String, Object> location(String object, int line) {
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("object", object);
        location.put("lineNumber", line);
        return location;
    }

    /** A qualified name, or one of its prefixes (a member or nested type of a known type). */
    private static TypeDecl resolveQualified(Map<String, TypeDecl> types, String name) {
        for (String n = name; ; n = n.substring(0, n.lastIndexOf('.'))) {
            TypeDecl type = types.get(n);
            if (type != null || n.indexOf('.') < 0) {
                return type;
            }
        }
    }

    /** A type name as written in a declaration, seen from the given file. */
    private static TypeDecl resolve(Map<String, TypeDecl> types, SourceFile source, String name) {
        int dot = name.indexOf('.');
        String first = dot < 0 ? name : name.substring(0, dot);
        for (Import imp : source.imports) {
            if (!imp.onDemand && (imp.name.equals(first) || imp.name.endsWith("." + first))) {
                return resolveQualified(types, imp.name);
            }
        }
        List<String> packages = new ArrayList<>();
        packages.add(source.pkg);
        source.imports.stream().filter(i -> i.onDemand).forEach(i -> packages.add(i.name));
        for (String pkg : packages) {
            TypeDecl type = types.get(pkg.isEmpty() ? first : pkg + "." + first);
            if (type != null) {
                return type;
            }
        }
        return dot < 0 ? null : resolveQualified(types, name);
    }

    private static final class Cell {
        final Map<String, Double> values = new TreeMap<>();
        final List<Map<String, Object>> details = new ArrayList<>();
    }

    private static final class Import {
        String name;
        boolean onDemand;
        int line;
    }

    private static final class TypeDecl {
        SourceFile file;
        String name;
        String simpleName;
        int line;
        int body;
        /** pairs of dependency type name and referenced type name */
        final List<String[]> supertypes = new ArrayList<>();
    }

    private static final class SourceFile {
        final int index;
        final Path path;
        String pkg = "";
        final List<Import> imports = new ArrayList<>();
        final List<TypeDecl> topLevel = new ArrayList<>();
        final List<TypeDecl> declared = new ArrayList<>();

        SourceFile(int index, Path path) throws IOException {
            this.index = index;
            this.path = path;
            String text = codeOnly(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            Matcher m = PACKAGE.matcher(text);
            if (m.find()) {
                pkg = m.group(1).replaceAll("\\s", "");
            }
            m = IMPORT.matcher(text);
            while (m.find()) {
                Import imp = new Import();
                imp.name = m.group(2).replaceAll("\\s", "");
                imp.onDemand = m.group(3) != null;
                imp.line = lineOf(text, m.start());
                imports.add(imp);
            }
            int[] depth = new int[text.length() + 1];
            for (int i = 0, d = 0; i < text.length(); i++) {
                depth[i] = d;
                d += text.charAt(i) == '{' ? 1 : text.charAt(i) == '}' ? -1 : 0;
            }
            m = TYPE.matcher(text);
            while (m.find()) {
                if (m.start() > 0 && text.charAt(m.start() - 1) == '.') {
                    continue;
                }
                int brace = text.indexOf('{', m.end());
                if (brace < 0) {
                    continue;
                }
                TypeDecl type = new TypeDecl();
                type.file = this;
                type.simpleName = m.group(2);
                type.name = pkg.isEmpty() ? type.simpleName : pkg + "." + type.simpleName;
                type.body = brace;
                // the block around a member type is the body of the type holding it
                int block = m.start() - 1;
                while (block >= 0 && !(text.charAt(block) == '{' && depth[block] == depth[m.start()] - 1)) {
                    block--;
                }
                for (TypeDecl outer : declared) {
                    if (outer.body == block) {
                        type.name = outer.name + "." + type.simpleName;
                    }
                }
                type.line = lineOf(text, m.start(2));
                readSupertypes(type, "interface".equals(m.group(1)), text.substring(m.end(), brace));
                declared.add(type);
                if (depth[m.start()] == 0) {
                    topLevel.add(type);
                }
            }
        }

        private static void readSupertypes(TypeDecl type, boolean isInterface, String header) {
            String h = header;
            for (String prev = null; !h.equals(prev); ) {
                prev = h;
                h = h.replaceAll("<[^<>]*>", " ");
            }
            h = h.replaceAll("\\([^()]*\\)", " ").replaceAll("@[\\w.]+", " ");
            Matcher m = HEADER.matcher(h);
            while (m.find()) {
                if ("permits".equals(m.group(1))) {
                    continue;
                }
                String kind = "extends".equals(m.group(1)) || isInterface ? "Extend" : "Implement";
                for (String ref : m.group(2).split(",")) {
                    String name = ref.replaceAll("\\s", "");
                    if (!name.isEmpty()) {
                        type.supertypes.add(new String[] { kind, name });
                    }
                }
            }
        }
    }

    private static int lineOf(String text, int offset) {
        int line = 1;
        for (int i = 0; i < offset; i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /** The text with comments and string and character literals blanked out, line breaks kept. */
    private static String codeOnly(String s) {
        StringBuilder b = new StringBuilder(s);
        int n = s.length();
        int i = 0;
        while (i < n) {
            int end;
            if (s.startsWith("//", i)) {
                end = s.indexOf('\n', i);
                end = end < 0 ? n : end;
            } else if (s.startsWith("/*", i)) {
                end = s.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
            } else if (s.startsWith("\"\"\"", i)) {
                end = i + 3;
                while (end < n && !s.startsWith("\"\"\"", end)) {
                    end += s.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(end + 3, n);
            } else if (s.charAt(i) == '"' || s.charAt(i) == '\'') {
                end = i + 1;
                while (end < n && s.charAt(end) != s.charAt(i) && s.charAt(end) != '\n') {
                    end += s.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(end + 1, n);
            } else {
                i++;
                continue;
            }
            for (; i < end; i++) {
                if (b.charAt(i) != '\n') {
                    b.setCharAt(i, ' ');
                }
            }
        }
        return b.toString();
    }
}

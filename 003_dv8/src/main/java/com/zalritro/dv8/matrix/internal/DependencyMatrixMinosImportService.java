/*
 * Reads a .dsm text matrix in two passes over the same file. An optional first line lists
 * dependency types in brackets, the next line holds the matrix size n, and then come n matrix rows
 * followed by n variable names. The first pass resolves the types, skips the rows and collects the
 * preprocessed names into a builder; the second pass reopens the file, skips the header and reads
 * the n×n cells into that builder. The second pass relies on the type list filled by the first,
 * and the order of that list gives each flag position within a cell.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.CustomDependencyTypeFactory;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixBuilder;
import com.zalritro.dv8.matrix.DependencyMatrixImportService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.ErrorCodeRegistry;
import com.zalritro.dv8.naming.NameProcessingService;
import com.zalritro.dv8.util.Location;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.core")
public class DependencyMatrixMinosImportService implements DependencyMatrixImportService<String> {

    /**
     * Used when the file has no bracketed type line, unless replaced through
     * setDefaultDependencyType.
     */
    public static final DependencyType DEFAULT_DEPENDENCY_TYPE
            = new DependencyType(DependencyType.typeId(0, 1, 1), "Cochange", true);

    private static final Logger logger = LogManager.getLogger(DependencyMatrixMinosImportService.class);
    private final NameProcessingService nameProcessors;

    public DependencyMatrixMinosImportService(NameProcessingService nameProcessors) {
        defaultDependencyType = DEFAULT_DEPENDENCY_TYPE;
        this.nameProcessors = nameProcessors;
    }

    @Override
    public DependencyMatrix<String> loadDependencyMatrix(Path source, Map<String, DependencyType> dependTypeMap) {
        return this.loadDependencyMatrix(source, dependTypeMap, false);
    }

    /**
     * customType controls whether type names missing from dependTypeMap abort the load or become
     * new types. The two passes must run in this order, since the second pass reads the builder's
     * size and the type list made by the first.
     */
    public DependencyMatrix<String> loadDependencyMatrix(Path source,
                                                         Map<String, DependencyType> dependTypeMap,
                                                         boolean customType) {
        try {
            List<DependencyType> dependTypes = new ArrayList<>();
            DependencyMatrixBuilder<String> builder = processFirstPass(source, defaultDependencyType, dependTypes, dependTypeMap, customType);
            processSecondPass(source, builder, dependTypes);
            return builder.build();
        }
        catch (NoSuchFileException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_NOT_FOUND, ex, "file", source.toString());
        }
        catch (IOException | NoSuchElementException | NumberFormatException e) {
            // Running out of lines or tokens, a non-numeric size and a non-numeric weight all end
            // up here and are reported as invalid format.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
        }
    }

    @Override
    public DependencyMatrix<String> loadDependencyMatrixWithCustomType(Path source, Map<String, DependencyType> dependTypeMap) {
        return this.loadDependencyMatrix(source, dependTypeMap, true);
    }

    private DependencyMatrixBuilder<String> processFirstPass(Path path,
                                                             DependencyType defaultDependType,
                                                             List<DependencyType> dependTypes,
                                                             Map<String, DependencyType> dependTypeMap,
                                                             boolean customType) throws IOException {
        // Each pass opens its own Scanner on the file as UTF-8 and closes it on return.
        try (Scanner in = new Scanner(Files.newBufferedReader(path, StandardCharsets.UTF_8))) {
            String line = in.nextLine();
            // A type line is recognised only by a leading "["; otherwise the first line is taken
            // as the size.
            if (line.startsWith("[")) {
                // Tries to parse dependency types
                parseDependencyTypes(line, dependTypes, dependTypeMap, customType);
                line = in.nextLine();
            }

            int size = Integer.parseInt(line);
            // Skips the n matrix rows, one line per skip, so the scanner lands on the first
            // variable name.
            for (int i = 0; i < size; i++) {
                in.skip(NEWLINE_REGEX);
            }
            DependencyMatrixBuilder<String> builder = SimpleDependencyMatrixBuilder.create(size);
            // With no type line the matrix has exactly one type, the current default, and the
            // second pass can then read weights if that type is weighted.
            if (dependTypes.isEmpty()) {
                dependTypes.add(defaultDependType);
                builder.addDependencyType(defaultDependType);
            } else {
                builder.addAllDependencyTypes(dependTypes);
            }


            // Variables are added in file order, so the i-th name labels row and column i.
            for (int i = 0; i < size; i++) {
                builder.addVariable(
                        nameProcessors
                        .preProcess(in.nextLine()));
            }

            return builder;
        }
    }

    /**
     * Strips the brackets and splits on commas with optional spaces, so "[Call, Use]" gives "Call"
     * and "Use" and "[Call]" gives "Call". Types are appended to target in header order. Unknown
     * names are all collected before failing, so the error lists every one of them rather than
     * only the first.
     */
    private void parseDependencyTypes(String line, List<DependencyType> target, Map<String, DependencyType> dependTypeMap, boolean customType) {
        String[] tokens = line.split(",\\s*");
        tokens[0] = tokens[0].substring(1);
        int last = tokens.length - 1;
        tokens[last] = tokens[last].substring(0, tokens[last].length() - 1);

        // For processing custom dependency types
        int count = CustomDependencyTypeFactory.countOfCustomDependency(dependTypeMap.values());
        CustomDependencyTypeFactory typeFactory = new CustomDependencyTypeFactory(count);
        ArrayList<String> notMappedTypes = new ArrayList<>();

        for (String origType : tokens) {
            DependencyType mappedType = dependTypeMap.get(origType);

            if(mappedType != null){
                target.add(mappedType);
            }
            else if(customType){
                // Also added to the caller's map, so the same name later resolves to this type.
                DependencyType type = typeFactory.newType(origType);
                target.add(type);
                dependTypeMap.put(origType, type);
            } else {
                notMappedTypes.add(origType);
            }
        }

        if (!notMappedTypes.isEmpty()) {
            logger.info("Found un-mapped dependency types: {}", notMappedTypes);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNMAPPED_DEPENDENCY_TYPES, "types",  notMappedTypes);
        }
    }

    private void processSecondPass(Path path,
                                   DependencyMatrixBuilder<String> builder,
                                   List<DependencyType> depTypes) throws IOException {
        // Weights are read only for a single weighted type; with several types, or with one
        // unweighted type, each cell is read as a string of flags.
        boolean shouldReadWeight = (depTypes.size() == 1) && depTypes.get(0).isWeighted();
        try (Scanner in = new Scanner(Files.newBufferedReader(path, StandardCharsets.UTF_8))) {
            // Consumes the type line if present and then the size line, leaving the scanner at the
            // first matrix row.
            skipHeader(in);
            if (shouldReadWeight) {
                processWeightedSecondPass(builder, depTypes.get(0), in);
            } else {
                processSimpleSecondPass(builder, depTypes, in);
            }
        }
    }

    private void processSimpleSecondPass(DependencyMatrixBuilder<String> builder,
                                         List<DependencyType> depTypes, Scanner in) {
        int size = builder.getSize();
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                // Cells are whitespace-separated tokens read row by row; a plain "0" means no
                // dependency and is skipped.
                String cell = in.next();
                if ("0".equals(cell)) {
                    continue;
                }
                Location pos = new Location(row, col);
                processCell(builder, depTypes, cell, pos);
            }
        }
    }

    private void processWeightedSecondPass(DependencyMatrixBuilder<String> builder, DependencyType defaultDependType, Scanner in) {
        // Uses the root locale so decimals are parsed with a dot whatever the default locale is.
        in.useLocale(Locale.ROOT);
        int size = builder.getSize();
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                double weight = in.nextDouble();
                // Zero weights add nothing; any other value, including a negative one, becomes a
                // dependency of the single type.
                if (weight == 0.0) {
                    continue;
                }
                builder.addDependency(row, col, defaultDependType, weight);
            }
        }
    }

    private void skipHeader(Scanner in) {
        String line = in.nextLine();
        if (line.startsWith("[")) {
            in.nextLine();
        }
    }

    /**
     * Character i of the cell flags type i of depTypes. With types [Call, Use], the cell "01" adds
     * only a Use dependency, "11" adds both and "00" adds none.
     */
    private void processCell(DependencyMatrixBuilder<String> builder, List<DependencyType> depTypes, String cell, Location pos) {
        for (int i = 0; i < depTypes.size(); i++) {
            if ('1' != cell.charAt(i)) {
                continue;
            }
            DependencyType depType = depTypes.get(i);
            builder.addDependency(pos.getRow(), pos.getColumn(), depType);
        }
    }

    @Override
    public String getExtensionName() {
        return "dsm";
    }

    /**
     * Takes effect for loads that start after the call and whose file has no type line, since the
     * field is read when a load begins.
     */
    public void setDefaultDependencyType(DependencyType defaultDependencyType) {
        this.defaultDependencyType = defaultDependencyType;
    }

    // ------------------------------------------------------------------------

    private static final Pattern NEWLINE_REGEX = Pattern.compile(".*\r?\n");

    private DependencyType defaultDependencyType;
}

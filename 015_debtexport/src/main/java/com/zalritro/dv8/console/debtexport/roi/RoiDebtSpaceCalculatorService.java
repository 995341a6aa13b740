/*
 * Computes return-on-investment measures for design-rule spaces, each one a dependency matrix file
 * found under a directory. process walks the directory and keeps each matrix's variable list keyed
 * by file basename. It then counts how many spaces each file belongs to, and the size and history
 * calculations both divide each file's contribution by that count, so a file shared by several
 * spaces is split among them. History measures are filled only for the keys present in the input
 * maps: BF and CF hold sets of keys per file, and BC and CC hold numbers per file. All three
 * services must be set through the setters before process runs.
 */
package com.zalritro.dv8.console.debtexport.roi;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.debtexport.ErrorCodeRegistry;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeCode;
import com.zalritro.dv8.matrix.DependencyTypeFileService;
import com.zalritro.dv8.matrix.internal.DependencyMatrixJsonImportService;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RoiDebtSpaceCalculatorService {

    /**
     * Used for "dsm" input; the two services below are used for "json" input.
     */
    private DependencyMatrixFileService matrixFileService;
    private DependencyMatrixJsonImportService jsonMatrixImportService;
    private DependencyTypeFileService dependencyTypeFileService;

    /**
     * Returns one space per matrix file kept, with size always set and each history pair set only
     * when its measure key is present.
     */
    public List<RoiDebtSpace> process(Path dsmDirPath,
                                      Map<String, Map<String, Double>> measureMaps,
                                      Map<String, Map<String, Set<String>>> measureSetMaps,
                                      String dsmFormat,
                                      String dsmPattern) {
        final Map<String, List<String>> dsms = computeDsms(dsmDirPath, dsmFormat, dsmPattern);

        // The two lists are filled in the same loop, so index i of roiDsms always belongs to index
        // i of debtSpaces; the later calculations rely on this pairing.
        final List<List<String>> roiDsms = new ArrayList<>();
        final List<RoiDebtSpace> debtSpaces = new ArrayList<>();
        for (String name : dsms.keySet()) {
            roiDsms.add(dsms.get(name));
            debtSpaces.add(new RoiDebtSpace(name));
        }
        // Holds every file of every kept matrix, so the lookups below never miss for a node taken
        // from roiDsms.
        Map<String, Double> pathToNumDRs = calculateNumberOfInvolvedDRSpaces(roiDsms);

        calculateSize(debtSpaces, roiDsms, pathToNumDRs);

        calculateHistoryMeasure(debtSpaces, roiDsms, measureMaps, measureSetMaps, pathToNumDRs);
        return debtSpaces;
    }

    private Map<String, List<String>> computeDsms(Path dsmDirPath, String dsmFormat, String dsmPattern) {
        final Map<String, List<String>> dsms = new HashMap<>();
        // Files.walk descends into subdirectories; an IOException, such as a missing directory,
        // becomes MISSING_DSM_DIRECTORY.
        try (final Stream<Path> walk = Files.walk(dsmDirPath);) {
            walk.filter(path -> Files.isRegularFile(path))
                    .filter(path -> {
                        // Any format other than dsm or json matches no file, which leaves the
                        // result empty.
                        if (dsmFormat.equalsIgnoreCase("dsm")) {
                            return matrixFileService.isValidMatrixFile(path);
                        } else if (dsmFormat.equalsIgnoreCase("json")) {
                            return FilePathUtils.isExtension(path,"json");
                        }
                        return false;
                    })
                    .filter(path ->
                           Objects.isNull(dsmPattern) || path.getFileName().toString().matches(dsmPattern)
                    )
                    .collect(Collectors.toList())
                    .forEach(path -> {
                        String name = FilePathUtils.getBasenameFromPath(path);
                        DependencyMatrix<String> matrix = readMatrix(path, dsmFormat);
                        final List<String> nodes = matrix.getVariables();
                        // Two files with the same basename share one key, so the later put
                        // replaces the earlier one.
                        dsms.put(name, nodes);
                    });
        } catch (PatternSyntaxException e) {
            throw DeviateExceptionBuilder.build(
                    ErrorCodeRegistry.INVALID_PATTERN_SYNTAX, e);
        } catch (IOException e) {
            throw DeviateExceptionBuilder.build(
                    ErrorCodeRegistry.MISSING_DSM_DIRECTORY, e);
        }

        return dsms;
    }

    /**
     * Returns null for unknown formats; computeDsms reaches this only after its filter has
     * accepted dsm or json.
     */
    public DependencyMatrix readMatrix(Path inputPath, String dsmFormat) {
        if (dsmFormat.equalsIgnoreCase("dsm")) {
            return matrixFileService.load(inputPath);
        } else if (dsmFormat.equalsIgnoreCase("json")) {
            // The dependency type table is reloaded for every json file read.
            final Map<String, DependencyType> dependTypeMap =
                    dependencyTypeFileService.loadDependencyType(DependencyTypeCode.DV8_DEPENDENCY);
            return jsonMatrixImportService.loadDependencyMatrix(inputPath, dependTypeMap);
        }
        return null;
    }

    private void calculateHistoryMeasure(List<RoiDebtSpace> debtSpaces,
                                         List<List<String>> roiDsms,
                                         Map<String, Map<String, Double>> measureMaps,
                                         Map<String, Map<String, Set<String>>> measureSetMaps,
                                         Map<String, Double> pathToNumDRs) {
        if (measureSetMaps.containsKey("BF")) {
            Map<String, Set<String>> bugFreqSetMap = measureSetMaps.get("BF");
            // keyCount counts how many distinct files carry each key. For example, a key listed
            // for files A and B ends at 2.
            Map<String, Double> keyCount  = new HashMap<>();
            for(String fileName : pathToNumDRs.keySet()){
                if (bugFreqSetMap.containsKey(fileName)) {
                    for (String key : bugFreqSetMap.get(fileName)) {
                        double count = keyCount.getOrDefault(key, 0D);
                        keyCount.put(key, count + 1);
                    }
                }
            }

            // BF fills currentDefects with the number of distinct keys and normDefects with the
            // shared-weighted sum.
            for(int i = 0; i < debtSpaces.size(); i++){
                RoiDebtSpace space = debtSpaces.get(i);
                Double[] values = computeSetMeasures(pathToNumDRs, roiDsms.get(i), bugFreqSetMap, keyCount);
                space.currentDefects = values[0];
                space.normDefects = values[1];
            }
        }

        // Churn values need no key count; each file's number is summed as is and also divided by
        // its space count.
        if(measureMaps.containsKey("BC")){
            Map<String, Double> bugChurnMap = measureMaps.get("BC");
            for(int i = 0; i < debtSpaces.size(); i++) {
                RoiDebtSpace space = debtSpaces.get(i);
                Double[] values = computeMeasures(pathToNumDRs, roiDsms.get(i), bugChurnMap);
                space.totLocDefect = values[0];
                space.normLocDefect = values[1];
            }
        }

        if (measureSetMaps.containsKey("CF")) {
            Map<String, Set<String>> changeFreqSetMap = measureSetMaps.get("CF");
            Map<String, Double> keyCount  = new HashMap<>();
            for(String fileName : pathToNumDRs.keySet()){
                if (changeFreqSetMap.containsKey(fileName)) {
                    for (String key : changeFreqSetMap.get(fileName)) {
                        double count = keyCount.getOrDefault(key, 0D);
                        keyCount.put(key, count + 1);
                    }
                }
            }
            // CF yields currentChanges and normChanges in the same way that BF yields the defect
            // pair.
            for(int i = 0; i < debtSpaces.size(); i++){
                RoiDebtSpace space = debtSpaces.get(i);
                Double[] values = computeSetMeasures(pathToNumDRs, roiDsms.get(i), changeFreqSetMap, keyCount);
                space.currentChanges = values[0];
                space.normChanges = values[1];
            }
        }

        if(measureMaps.containsKey("CC")){
            Map<String, Double> changeChurnMap = measureMaps.get("CC");
            for(int i = 0; i < debtSpaces.size(); i++) {
                RoiDebtSpace space = debtSpaces.get(i);
                Double[] values = computeMeasures(pathToNumDRs, roiDsms.get(i), changeChurnMap);
                space.totLocChanged = values[0];
                space.normLocChanged = values[1];
            }
        } else {
            return;
        }

    }

    /**
     * Returns {sum, normalized sum} over the nodes that have a value. For example, a file with
     * value 10 that sits in two spaces adds 10 and 5.
     */
    private Double[] computeMeasures(Map<String, Double> pathToNumDRs, List<String> roiDsms, Map<String, Double> measureMap) {
        double original = 0;
        double normalized = 0;
        for(String node : roiDsms){
            if(measureMap.containsKey(node)){
                original += measureMap.get(node);
                normalized += (measureMap.get(node) / pathToNumDRs.get(node));
            }
        }
        Double[] values = {original, normalized};
        return values;
    }

    /**
     * Returns {distinct keys across the space, normalized}. A file in 2 spaces with keys k1
     * (carried by 2 files) and k2 (1 file) adds (1/2 + 1/1) / 2 = 0.75.
     */
    private Double[] computeSetMeasures(Map<String, Double> pathToNumDRs, List<String> roiDsms, Map<String, Set<String>> measureSetMap, Map<String, Double> keyCount) {
        Set<String> original = new HashSet<>();
        double normalized = 0;
        for(String node : roiDsms){
            if(measureSetMap.containsKey(node)){
                original.addAll(measureSetMap.get(node));
                normalized += (computeNormalizedValue(measureSetMap.get(node), keyCount) / pathToNumDRs.get(node));
            }
        }
        Double[] values = {(double) original.size(), normalized};
        return values;
    }

    /**
     * Each key is worth 1 divided by the number of files carrying it; a key absent from keyCount
     * counts as carried by one file.
     */
    private double computeNormalizedValue(Set<String> keys, Map<String, Double> keyCount) {
        return keys.stream().mapToDouble(key -> 1 / keyCount.getOrDefault(key, 1D)).sum();
    }

    /**
     * A file that appears in three matrices maps to 3.0; a file listed twice in the same matrix is
     * counted twice.
     */
    private Map<String, Double> calculateNumberOfInvolvedDRSpaces(List<List<String>> roiDsms) {
        Map<String, Double> pathToNumDRs = new HashMap<>();
        for (List<String> dsm : roiDsms){
            for (String node : dsm) {
                if (pathToNumDRs.containsKey(node)) {
                    double tmp = pathToNumDRs.get(node);
                    pathToNumDRs.put(node, tmp + 1);
                } else {
                    pathToNumDRs.put(node, 1D);
                }
            }
        }
        return pathToNumDRs;
    }

    /**
     * A space with file A (in 2 spaces) and file B (in 1 space) gets size 2 and normSize 1/2 + 1 =
     * 1.5.
     */
    private  void calculateSize(List<RoiDebtSpace> debtSpaces, List<List<String>> roiDsms, Map<String, Double> pathToNumDRs){
        for (int i = 0; i < roiDsms.size(); i++) {
            double normSize = 0;
            for (String node : roiDsms.get(i)) {
                normSize += 1 / pathToNumDRs.get(node);
            }
            RoiDebtSpace space = debtSpaces.get(i);
            space.RoiSpaceSize = roiDsms.get(i).size();
            space.normSize = normSize;
        }
    }

    /**
     * The setters wire the services; process fails if the service needed for the chosen format is
     * still unset.
     */
    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }

    public void setJsonMatrixImportService(DependencyMatrixJsonImportService jsonMatrixImportService) {
        this.jsonMatrixImportService = jsonMatrixImportService;
    }

    public void setDependencyTypeFileService(DependencyTypeFileService dependencyTypeFileService) {
        this.dependencyTypeFileService = dependencyTypeFileService;
    }

}

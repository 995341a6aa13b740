/*
 * Builds one RootDebtSpace per root listed in an index CSV, and fills each with a size and up to
 * four history measures. Root names come from the index file, and each root's member files come
 * from the variables of its matrix file. Those lists are kept in index order, so position i in
 * every list refers to the same root. Each file's count of roots that contain it divides that
 * file's contribution, which spreads files shared by several roots across them.
 * setMatrixFileService must be called before process, since loading the matrices and building file
 * paths both use that service.
 */
package com.zalritro.dv8.console.debtexport.root;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.debtexport.ErrorCodeRegistry;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RootDebtSpaceCalculatorService {

    private static final Logger logger = LogManager.getLogger(RootDebtSpaceCalculatorService.class);
    public static final String SDSM_SUFFIX = "-sdsm";

    private DependencyMatrixFileService matrixFileService;

    /**
     * Root i gets the index "i+1". Which history measures run depends on the keys in measureMaps,
     * but BF and CF read their sets from measureSetMaps.
     */
    public List<RootDebtSpace> process (Path rootDir, Path indexPath, Map<String, Map<String, Double>> measureMaps, Map<String, Map<String, Set<String>>> measureSetMaps) {
        List<String> rootNames = extractRootNames(indexPath);

        List<RootDebtSpace> debtSpaces = new ArrayList<>();
        for (int i=0; i<rootNames.size(); i++) {
            // The one-based index matches the directory and file naming used by getRootFilePath.
            String rootIndex = String.valueOf(i+1);
            debtSpaces.add(new RootDebtSpace(rootIndex, rootNames.get(i)));
        }

        List<List<String>> archRoots = extractRootNodes(rootDir, rootNames); // expects rootDir/<index>/<index>-sdsm<extension> for every root

        // The per-file root counts cover every root before any measure is computed, because each
        // normalization divides by these totals.
        Map<String, Double> pathToNumDRs = calculateNumberOfInvolvedDRSpaces(archRoots);
        calculateSize(debtSpaces, archRoots, pathToNumDRs);
        calculateHistoryMeasure(debtSpaces, archRoots, measureMaps, measureSetMaps, pathToNumDRs);

        return debtSpaces;
    }

    private List<List<String>> extractRootNodes (Path rootDir, List<String> rootNames) {
        List<List<String>> archRoots = new ArrayList<>();
        for (int i = 0 ; i < rootNames.size(); i++) {
            Path rootFilePath = getRootFilePath(rootDir, i);
            DependencyMatrix<String> matrix = matrixFileService.load(rootFilePath);
            List<String> nodes = matrix.getVariables();
            archRoots.add(nodes);
        }
        return archRoots;
    }

    private Path getRootFilePath (Path rootDir, int i) {
        int index = i + 1;
        // For i = 0 this resolves to rootDir/1/1-sdsm followed by the service's file extension.
        return rootDir.resolve(String.valueOf(index)).resolve(index + SDSM_SUFFIX + matrixFileService.getFileExtension());
    }

    private List<String> extractRootNames (Path indexPath) {
        try (BufferedReader br = Files.newBufferedReader(indexPath)) {  // default: UTF-8
            List<String> rootNames = new ArrayList<>();
            String line;

            // With an empty file the header read returns null, the loop never runs and an empty
            // list comes back.
            br.readLine(); // skipping the header line
            while ((line = br.readLine()) != null) {
                // Fields are split on a comma plus optional whitespace, and the name is the second
                // field, so each data line needs at least two fields.
                String[] tokens = line.split(",\\s*");
                rootNames.add(tokens[1]);
            }

            return rootNames;
        } catch (NoSuchFileException e) {
            logger.warn("Index file is not found");
            //here, the NoSuchFileException gets chained as the cause of the built exception
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INDEX_FILE_NOT_FOUND, e, "file", indexPath.toString());
        } catch (IOException e) {
            logger.warn("Unable to read the index file");
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, e);
        }
    }

    private void calculateHistoryMeasure (List<RootDebtSpace> debtSpaces, List<List<String>> archRoots, Map<String, Map<String, Double>> measureMaps,
                                          Map<String, Map<String, Set<String>>> measureSetMaps, Map<String, Double> pathToNumDRs) {
        // keyCount counts, for each target, how many files carry it. Only files that appear in
        // some root are counted, because the loop walks the keys of pathToNumDRs.
        if (measureMaps.containsKey("BF")) {
            Map<String, Set<String>> bugFreqSetMap = measureSetMaps.get("BF"); //<String (fileName), Set<String> (Targets)>
            Map<String, Double> keyCount = new HashMap<>(); //<String (Target), Double> --> to keep the number of associated files with a certain Target
            for (String fileName : pathToNumDRs.keySet())
                if (bugFreqSetMap.containsKey(fileName))
                    for (String key : bugFreqSetMap.get(fileName)) {
                        double count = keyCount.getOrDefault(key, 0.0);
                        keyCount.put(key, ++count);
                    }

            for (int i = 0; i < debtSpaces.size(); i++) {
                RootDebtSpace space = debtSpaces.get(i);
                Double[] values = computeSetMeasures(pathToNumDRs, archRoots.get(i),  bugFreqSetMap, keyCount);
                space.currentDefects = values[0];
                space.normDefects = values[1];
            }
        }

        // Churn values are plain numbers per file, so they need no per-target sharing step.
        if (measureMaps.containsKey("BC")) {
            Map<String, Double> bugChurnMap = measureMaps.get("BC");
            for (int i = 0; i < debtSpaces.size(); i++) {
                RootDebtSpace space = debtSpaces.get(i);
                Double[] values = computeMeasures(pathToNumDRs, archRoots.get(i),  bugChurnMap);
                space.totLocDefect = values[0];
                space.normLocDefect = values[1];
            }
        }

        if (measureMaps.containsKey("CF")) {
            Map<String, Set<String>> changeFreqSetMap = measureSetMaps.get("CF"); //<String (fileName), Set<String> (Targets)>
            Map<String, Double> keyCount = new HashMap<>(); //<String (Target), Double> --> to keep the number of associated files with a certain Target
            for (String fileName : pathToNumDRs.keySet())
                if (changeFreqSetMap.containsKey(fileName))
                    for (String key : changeFreqSetMap.get(fileName)) {
                        double count = keyCount.getOrDefault(key, 0.0);
                        keyCount.put(key, ++count);
                    }
            for (int i = 0; i < debtSpaces.size(); i++) {
                RootDebtSpace space = debtSpaces.get(i);
                Double[] values = computeSetMeasures(pathToNumDRs, archRoots.get(i),  changeFreqSetMap, keyCount);
                space.currentChanges = values[0];
                space.normChanges = values[1];
            }
        }

        if(measureMaps.containsKey("CC")) {
            Map<String, Double> changeChurnMap = measureMaps.get("CC");
            for (int i = 0; i < debtSpaces.size(); i++) {
                RootDebtSpace space = debtSpaces.get(i);
                Double[] values = computeMeasures(pathToNumDRs, archRoots.get(i),  changeChurnMap);
                space.totLocChanged = values[0];
                space.normLocChanged = values[1];
            }
        }
    }

   /**
    * The current value is the number of distinct targets across the root's files, with duplicates
    * counted once. The normalized value adds up each file's per-target shares and divides by that
    * file's root count. Example: file A is in 2 roots and has targets {t1, t2}, where t1 is on 1
    * file and t2 is on 2 files, giving (1/1 + 1/2) / 2 = 0.75.
    */
   private Double[] computeSetMeasures (Map<String, Double> pathToNumDRs, List<String> archRoot, Map<String, Set<String>> measureSetMap,
                                          Map<String, Double> keyCount) {
        Set<String> original = new HashSet<>();
        double normalized = 0.0;
        for (String node : archRoot) {
            if (measureSetMap.containsKey(node)) {
                original.addAll(measureSetMap.get(node));
                normalized += computeNormalizedValue(measureSetMap.get(node), keyCount) / pathToNumDRs.get(node);
            }
        }
        Double[] values = {(double)original.size(), normalized};
        return values;
   }

   private double computeNormalizedValue(Set<String> keys, Map<String, Double> keyCount) {
        // Each target contributes 1/count. A target missing from keyCount falls back to 1.0 and
        // counts fully.
        return keys.stream().mapToDouble(key -> 1/keyCount.getOrDefault(key, 1.0)).sum();
   }

   /**
    * Returns the raw sum and the sum of each file's value divided by its root count. Example: a
    * value of 10 on a file shared by 2 roots adds 10 and 5.
    */
   private Double[] computeMeasures (Map<String, Double> pathToNumDRs, List<String> archRoot, Map<String, Double> measureMap) {
        double original = 0.0;
        double normalized = 0.0;
        for (String node : archRoot) {
            if (measureMap.containsKey(node)) {
                original += measureMap.get(node);
                normalized += measureMap.get(node) / pathToNumDRs.get(node);
            }
        }
        Double[] values = {original, normalized};
        return values;
   }

    /**
     * A file listed twice in one root is counted twice. The counts are stored as doubles so they
     * can divide directly later.
     */
    private Map<String, Double> calculateNumberOfInvolvedDRSpaces (List<List<String>> archRoots) {
        Map<String, Double> pathToNumDRs = new HashMap<>();
        for (List<String> root : archRoots) {
            for (String node : root) {
                if (pathToNumDRs.containsKey(node)) {
                    double tmp = pathToNumDRs.get(node);
                    pathToNumDRs.put(node, ++tmp);
                } else
                    pathToNumDRs.put(node, 1.0);
            }
        }
        return pathToNumDRs;
    }

    private void calculateSize (List<RootDebtSpace> debtSpaces, List<List<String>> archRoots, Map<String, Double> pathToNumDRs) {


        for (int i = 0; i < archRoots.size(); i++) {
            double normSize = 0.0;
            for (String node : archRoots.get(i)) {
                // Every node was counted in calculateNumberOfInvolvedDRSpaces, so the lookup
                // always finds a value. Example: files A (in 1 root) and B (in 4 roots) give 1 +
                // 0.25 = 1.25.
                normSize += 1.0 / pathToNumDRs.get(node);
            }
            RootDebtSpace space = debtSpaces.get(i);
            // The raw size counts list entries, duplicates included.
            space.DRSpaceSize = archRoots.get(i).size();
            space.normSize = normSize;
        }
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }


}

/*
 * Finds groups of seed files linked by structural dependencies in a dependency matrix and writes
 * each group as a numbered hotspot folder of sub-matrices and, for change hotspots, a clustering.
 * group buckets seeds with a union-find over pairwise structural dependencies. outputChangeMatrix
 * narrows the full matrix to the changed files and returns that sub-matrix, which the seed and
 * change hotspot methods then slice per group. Change hotspots also pull in co-changed files that
 * share a structural dependency with a group member. All writing goes through the injected file
 * and JSON services, chosen by the outputFormat string.
 */
package com.zalritro.dv8.hotspot.service;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringExportService;
import com.zalritro.dv8.cluster.ClusteringFileService;
import com.zalritro.dv8.constant.HotspotKey;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyMatrixFilterService;
import com.zalritro.dv8.matrix.internal.DependencyMatrixJsonExportService;
import com.zalritro.dv8.matrix.internal.DependencyMatrixTypeDetection;
import com.zalritro.dv8.util.FilePathUtils;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HotspotService {
    /**
     * The change matrix is written as "change-matrix" in the output folder, and each hotspot file
     * is its index plus a suffix, so hotspot 3 yields "3-merge", "3-hdsm", "3-sdsm" and "3-clsx".
     */
    public static final String CHANGE_MATRIX_NAME = "change-matrix";
    public static final String MERGE_SUFFIX = "-merge";
    public static final String HDSM_SUFFIX = "-hdsm";
    public static final String SDSM_SUFFIX = "-sdsm";
    public static final String CLUSTER_SUFFIX = "-clsx";
    /**
     * Names of the clustering root and its two groups built by writeHotspotClustering.
     */
    public static final String SEEDS_NAME = "Seeds";
    public static final String BRANCHES_NAME = "Branches";
    public static final String HOTSPOT_NAME = "Hotspot";

    /**
     * The five collaborators start null and are set only through the setters below; the output
     * methods dereference them, so they must be injected first or a NullPointerException follows.
     */
    private DependencyMatrixFilterService filterService;

    private DependencyMatrixFileService matrixFileService;

    private DependencyMatrixJsonExportService jsonExportService;
    
    private ClusteringExportService clusteringExportService;
    
    private ClusteringFileService clusterFileService;


    /**
     * Returns groups keyed by each seed's entry in the union-find parents array. Two seeds are
     * unioned when both appear among the matrix variables and a structural dependency runs either
     * way between them; a seed missing from the matrix is never unioned with anything.
     */
    public Map<Integer, List<String>> group(List<String> seeds, DependencyMatrix subMatrix) {
        UnionFind uf = new UnionFind(seeds.size());

        List<String> variables = (List<String>) subMatrix.getVariables();
        for (int i = 0; i < seeds.size(); i++) {
            for (int j = i + 1; j < seeds.size(); j++) {
                // These index lookups are linear scans repeated for every pair, so cost grows with
                // the square of the seed count times the variable count.
                int v1Index = variables.indexOf(seeds.get(i));
                int v2Index = variables.indexOf(seeds.get(j));
                if (v1Index >= 0 && v2Index >= 0 &&
                        (subMatrix.containsStructuralDependencies(v1Index, v2Index) ||
                                subMatrix.containsStructuralDependencies(v2Index, v1Index)))
                    uf.union(i, j);
            }
        }

        Map<Integer, List<String>> unions = new HashMap();
        for (int i = 0; i < seeds.size(); i++) {
            // Each list keeps the seeds in input order.
            unions.putIfAbsent(uf.parents[i], new ArrayList());
            unions.get(uf.parents[i]).add(seeds.get(i));
        }
        return unions;
    }

    /**
     * Names absent from the matrix are dropped and repeats removed, so the returned sub-matrix
     * holds only changed files the matrix knows, in the set's iteration order.
     */
    public DependencyMatrix outputChangeMatrix(Path outputFolder, DependencyMatrix<String> matrix, Set<String> changes, String outputFormat) {
        TIntList includedVariableIndexes = new TIntArrayList(changes.size());
        changes.stream()
                .map(name -> matrix.getVariables().indexOf(name))
                .filter(index -> index > -1)
                .distinct()
                .forEach(index -> includedVariableIndexes.add(index));


        DependencyMatrix subMatrix = filterService.filterByVariables(matrix, includedVariableIndexes);

        // Written whatever its size, even when no change matched.
        outputMatrix(subMatrix, outputFormat, outputFolder.resolve(CHANGE_MATRIX_NAME));

        return subMatrix;
    }

    public void outputSeedHotspot(DependencyMatrix subMatrix, Collection<List<String>> groupedSeeds, Path outputFolder, String outputFormat) throws IOException {
        int i = 0;

        Path rootHotspotFolderPath = outputFolder.resolve(HotspotKey.SEED_HOTSPOT_FOLDER.getKey());
        for (List<String> group : groupedSeeds) {
            TIntList includedVariableIndexes = new TIntArrayList(group.size());
            for (String fileName : group) {
                int index = subMatrix.getVariables().indexOf(fileName);
                // Skips unknown names and duplicates so the filter receives each index once.
                if (index > -1 && !includedVariableIndexes.contains(index))
                    includedVariableIndexes.add(index);
            }

            DependencyMatrix newMatrix = filterService.filterByVariables(subMatrix, includedVariableIndexes);

            // The counter advances only for non-empty groups, so folder numbers run 0, 1, 2
            // without gaps even when some groups match nothing.
            if (newMatrix.getVariables().size() > 0) {
                writeHotspotMatrices(i++, rootHotspotFolderPath, newMatrix, outputFormat);
            }
        }
    }

    /**
     * Puts each matrix variable in Seeds if it is in seeds, else in Branches, and writes the
     * result as index-clsx in the hotspot's numbered folder. seeds is the full seed list, not only
     * this group's, so a seed pulled in as a co-changed file still counts as a seed.
     */
    public void writeHotspotClustering(int index, Path rootHotspotFolderPath, DependencyMatrix<String> newMatrix, String outputFormat,
                                 List<String> seeds) {
        Path hotspotFolderPath = rootHotspotFolderPath.resolve(String.valueOf(index));
        
        Clustering root = new Clustering(HOTSPOT_NAME);
        ClusterGroup seedGroup = new ClusterGroup(SEEDS_NAME);
        ClusterGroup branchesGroup = new ClusterGroup(BRANCHES_NAME);
        for (String file : newMatrix.getVariables()) {
            ClusterItem item = new ClusterItem(file);
            if (seeds.indexOf(file) > -1) {
                seedGroup.add(item);
                item.setParent(seedGroup);
            } else {
                branchesGroup.add(item);
                item.setParent(branchesGroup);
            }
        }
        // An empty group is left out so the clustering holds only populated groups.
        if (seedGroup.size() > 0) root.add(seedGroup);
        if (branchesGroup.size() > 0) root.add(branchesGroup);

        // This does not create the folder; outputChangeHotspot calls writeHotspotMatrices first,
        // which ensures the same folder exists.
        outputClustering(root, outputFormat, hotspotFolderPath.resolve(index + CLUSTER_SUFFIX));
    }
    
    /**
     * Writes up to three files by detected matrix type: a mixed matrix gives the full matrix as
     * -merge and its structural part as -sdsm, and one with history dependencies gives its history
     * part as -hdsm. A mixed matrix that also has history dependencies produces all three.
     */
    public void writeHotspotMatrices(int index, Path rootHotspotFolderPath, DependencyMatrix newMatrix, String outputFormat) throws IOException {
        Path hotspotFolderPath = rootHotspotFolderPath.resolve(String.valueOf(index));
        FilePathUtils.ensurePathExist(hotspotFolderPath);

        DependencyMatrixTypeDetection matrixTypeDetection = DependencyMatrixTypeDetection.detect(newMatrix);

        if (matrixTypeDetection.isMixedMatrix()) {
            Path hotspotPath = hotspotFolderPath.resolve(index + MERGE_SUFFIX);
            outputMatrix(newMatrix, outputFormat, hotspotPath);
        }

        if (matrixTypeDetection.isHistoryDep()) {
            Path hotspotPath = hotspotFolderPath.resolve(index + HDSM_SUFFIX);
            outputMatrix(filterService.extractHistoryMatrix(newMatrix), outputFormat, hotspotPath);
        }

        // The structural extract is written only for a mixed matrix, not for a purely structural
        // one.
        if (matrixTypeDetection.isMixedMatrix()) {
            Path hotspotPath = hotspotFolderPath.resolve(index + SDSM_SUFFIX);
            outputMatrix(filterService.extractStructMatrix(newMatrix), outputFormat, hotspotPath);
        }
    }


    /**
     * seedCommitMap maps a file to its commits and nonSeedCommitMap maps a commit to its files;
     * they are passed to extendSeedGroup in that order.
     */
    public void outputChangeHotspot(DependencyMatrix<String> subMatrix, Collection<List<String>> groupedSeeds,
                                    Map<String, Set<String>> seedCommitMap, Map<String, Set<String>> nonSeedCommitMap,
                                    List<String> seeds, Path outputFolder, String outputFormat) throws IOException {
        int i = 0;

        Path rootHotspotFolderPath = outputFolder.resolve(HotspotKey.CHANGE_HOTSPOT_FOLDER.getKey());

        for (List<String> group : groupedSeeds) {

            DependencyMatrix newMatrix = filterService
                    .filterByVariables(subMatrix, extendSeedGroup(group, subMatrix,
                            seedCommitMap, nonSeedCommitMap));
            if (newMatrix.getVariables().size() > 0) {
                // Matrices go first because writeHotspotMatrices creates the folder the clustering
                // is written into; both calls share i so they land under the same number.
                writeHotspotMatrices(i, rootHotspotFolderPath, newMatrix, outputFormat);
                writeHotspotClustering(i, rootHotspotFolderPath, newMatrix, outputFormat, seeds);
                i++;
            }
        }
    }


    /**
     * Returns the group's own indexes followed by co-changed files that share a structural
     * dependency with the group member they changed with. Example: seed A has commit c1, c1
     * touched B and C, and A has a structural dependency on B but none either way with C, so the
     * result is A then B.
     */
    private TIntList extendSeedGroup(List<String> group, DependencyMatrix subMatrix,
                                     Map<String, Set<String>> fileCommitMap, Map<String, Set<String>> commitMap) {
        TIntList includedVariableIndexes = new TIntArrayList();
        for (String file : group) {
            int index = subMatrix.getVariables().indexOf(file);
            if (index >= 0 && !includedVariableIndexes.contains(index)) {
                includedVariableIndexes.add(index);
            }

            // A file with no commit entry contributes only itself.
            if (fileCommitMap.containsKey(file)) {
                for (String commit : fileCommitMap.get(file)) {
                    if (commitMap.containsKey(commit)) {
                        for (String changeFile : commitMap.get(commit)) {
                            int fileIndex = subMatrix.getVariables().indexOf(file);
                            int changeFileIndex = subMatrix.getVariables().indexOf(changeFile);
                            // co-changed files are added only when structurally dependent on the seed file

                            if (fileIndex >= 0 && changeFileIndex >= 0 && !includedVariableIndexes.contains(changeFileIndex) &&
                                    (subMatrix.containsStructuralDependencies(fileIndex, changeFileIndex) ||
                                            subMatrix.containsStructuralDependencies(changeFileIndex, fileIndex))) {
                                includedVariableIndexes.add(changeFileIndex);
                            }

                        }
                    }
                }
            }
        }

        return includedVariableIndexes;
    }

    /**
     * @param outputFormat "dsm" for dsm format, "json" for json format; any other value writes nothing
     */
    private void outputMatrix(DependencyMatrix matrix, String outputFormat, Path path) {
        // Matching ignores case, so "DSM" or "Json" also work; a null outputFormat throws
        // NullPointerException.
        if (outputFormat.equalsIgnoreCase("dsm"))
            matrixFileService.saveWithExtension(matrix, path);
        else if (outputFormat.equalsIgnoreCase("json")){
            jsonExportService.saveWithExtension("", matrix, path);
        }
    }
    
    /**
     * Same format dispatch as outputMatrix, but for clusterings: "dsm" goes to the cluster file
     * service, "json" to the clustering export service, and anything else writes nothing.
     */
    private void outputClustering(Clustering clustering, String outputFormat, Path path) {
        if (outputFormat.equalsIgnoreCase("dsm"))
            clusterFileService.saveWithExtension(clustering, path);
        else if (outputFormat.equalsIgnoreCase("json")){
            clusteringExportService.saveWithExtension("", clustering, path);
        }
    }

    public void setFilterService(DependencyMatrixFilterService filterService) {
        this.filterService = filterService;
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }

    public void setJsonExportService(DependencyMatrixJsonExportService jsonExportService) {
        this.jsonExportService = jsonExportService;
    }

    public void setClusteringExportService(ClusteringExportService clusteringExportService) {
        this.clusteringExportService = clusteringExportService;
    }

    public void setClusterFileService(ClusteringFileService clusterFileService) {
        this.clusterFileService = clusterFileService;
    }
}

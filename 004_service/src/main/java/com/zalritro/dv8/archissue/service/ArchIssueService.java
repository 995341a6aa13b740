/*
 * Runs every configured detector and writes what they find to disk. process collects one ArchIssue
 * per detector that returns non-null. outputMatrix, outputInstances and outputSummary then write,
 * in a folder per issue type, the per-instance matrices, clusterings and metadata, a CSV index
 * plus a copied refactoring page, and one summary CSV across all types. Each instance matrix is
 * split into structure, history or merged files by the dependency kinds it holds, and the output
 * format string, dsm or json, picks which injected service writes each piece. The services a
 * method uses must be set through the setters before it runs.
 */
package com.zalritro.dv8.archissue.service;

import com.zalritro.dv8.archissue.service.detector.AbstractDetector;
import com.zalritro.dv8.archissue.service.model.ArchIssue;
import com.zalritro.dv8.archissue.service.printer.AbstractPrinter;
import com.zalritro.dv8.archissue.service.util.ArchIssueUtil;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringExportService;
import com.zalritro.dv8.cluster.ClusteringFileService;
import com.zalritro.dv8.constant.ArchIssueKey;
import com.zalritro.dv8.core.JsonExportService;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixExportService;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyMatrixFilterService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.internal.DependencyMatrixTypeDetection;
import com.zalritro.dv8.project.metadata.MetadataFileService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.arch-issue")
public class ArchIssueService {
	/**
	 * Filled with the issue type's filename, so a filename X gives X-index.csv.
	 */
	private final String CSV_FILE_NAME_FORMAT = "%s-index.csv";
	private final String REFACTOR_FILE_NAME_FORMAT = "refactor-%s.html";

	/**
	 * Suffixes appended to an instance name for each saved piece; the same base names are written
	 * into the metadata so a reader can locate the files.
	 */
	private final String MERGE_SUFFIX = "-merge";
	private final String HDSM_SUFFIX = "-hdsm";
	private final String SDSM_SUFFIX = "-sdsm";
	private final String CLUSTER_SUFFIX = "-clsx";

	private DetectorLoader loader;

	private DependencyMatrixFileService matrixFileService;
	private DependencyMatrixExportService exportMatrixFileService;
	private ClusteringExportService clusteringExportService;
	private ClusteringFileService clusterFileService;
	private DependencyMatrixFilterService matrixFilterService;

	private MetadataFileService metadataFileService;

	private JsonExportService jsonExportService;

	/**
	 * Given the parameters specified in ParameterConfig, create ArchIssue results
	 *
	 * @param config the configuration of the tool parameters
	 * @return the generated ArchIssue results
	 */
	public List<ArchIssue> process(ParameterConfig config) {
		// Issues come back in the detector map's iteration order, and a detector returning null
		// adds no entry.
		Map<String, AbstractDetector> detectors = this.loader.getDetectors();
		List<ArchIssue> result = new ArrayList<>();
		for (Entry<String, AbstractDetector> entry : detectors.entrySet()) {
			AbstractDetector detector = entry.getValue();
			ArchIssue issue = detector.process(config);
			if (issue != null) {
				result.add(issue);
			}
		}
		return result;
	}

	public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
		this.matrixFileService = matrixFileService;
	}

	public void setClusterFileService(ClusteringFileService clusterFileService) {
		this.clusterFileService = clusterFileService;
	}

	/**
	 * Output json or dsm formatted files for the instances of each type
	 */
	public void outputMatrix(List<ArchIssue> output, Path outputPath, ParameterConfig config) {
		for (ArchIssue issue : output) {
			Map<String, DependencyMatrix<String>> matrices = issue.getMatrices();
			if (matrices != null && (!matrices.isEmpty())) {
				// The type folder and any missing parents are created before output writes into
				// it.
				Path newOutputPath = Paths.get(outputPath + "/" + issue.getType().getFilename());
				if (!newOutputPath.toFile().exists()) {
					newOutputPath.toFile().mkdirs();
				}
				output(issue, newOutputPath, config);
			} else {
				continue;// when not detected issues, don't generate folder
			}
		}

	}

	@SuppressWarnings("unchecked")
	private void output(ArchIssue issue, Path issueDir, ParameterConfig config) {
		Map<String, DependencyMatrix<String>> matrices = issue.getMatrices();

		// Each key is one instance, and its files land at <issueDir>/<key>/<key><suffix>, so key 3
		// gives .../3/3-hdsm.
		for (String matrixName : matrices.keySet()) {// For instance
			String prefixPath = issueDir + "/" + matrixName;
			DependencyMatrix issueMatrix = matrices.get(matrixName);

			ArchIssueInstanceMetaData metaData = new ArchIssueInstanceMetaData();

			// A mixed matrix yields merged, history and structure files; a structure-only matrix
			// is saved as it is, while a history-only matrix is still filtered to its history
			// types.
			DependencyMatrixTypeDetection matrixTypeDetection = DependencyMatrixTypeDetection.detect(issueMatrix);

			metaData.putIssueType(issue.getType());

			if (matrixTypeDetection.isMixedMatrix()) {
				saveMatrixWithSuffix(matrixName, prefixPath, issueMatrix, MERGE_SUFFIX, config.getOutputFormat());

				saveHistoryMatrix(matrixName, prefixPath, issueMatrix, config);

				saveStructureMatrix(matrixName, prefixPath, issueMatrix, config);

				// Recorded names are the instance name plus suffix without a directory, the same
				// base names used for the files just saved.
				metaData.putStructureMatrixName(matrixName + SDSM_SUFFIX);
				metaData.putHistoryMatrixName(matrixName + HDSM_SUFFIX);
				metaData.putMergedMatrixName(matrixName + MERGE_SUFFIX);

			} else if (matrixTypeDetection.isHistoryDep()) {
				saveHistoryMatrix(matrixName, prefixPath, issueMatrix, config);

				metaData.putHistoryMatrixName(matrixName + HDSM_SUFFIX);
			} else if (matrixTypeDetection.isStructDep()) {
				saveMatrixWithSuffix(matrixName, prefixPath, issueMatrix, SDSM_SUFFIX, config.getOutputFormat());

				metaData.putStructureMatrixName(matrixName + SDSM_SUFFIX);
			}

			// Clustering is written for any valid matrix, whichever branch ran above, and reads
			// the detailed instances stored under the same key.
			if (matrixTypeDetection.isValidMatrix()) {
				saveClustering(issue, matrixName, prefixPath, config.getOutputFormat());
				metaData.putClusteringName(matrixName + CLUSTER_SUFFIX);
			}

			// Format matching ignores case; a format other than dsm or json writes no metadata
			// here, and the save helpers likewise write nothing.
			if (config.getOutputFormat().equalsIgnoreCase("dsm")) {
				// In dsm mode the metadata file is <key>.dv8-issue in the instance folder; json
				// mode passes only the key and leaves the extension to the export service.
				Path metaFilePath = Paths.get(prefixPath).resolve(matrixName + ArchIssueInstanceMetaData.ISSUE_FILE_EXTENSION);
				metadataFileService.save(metaData.getMetadataMap(), metaFilePath);
			} else if (config.getOutputFormat().equalsIgnoreCase("json")) {
				Path metaFilePath = Paths.get(prefixPath).resolve(matrixName);
				jsonExportService.saveWithExtension(metaData.getMetadataMap(), metaFilePath);
			}
		}

	}

	private void saveClustering(ArchIssue issue, String matrixName, String prefixPath, String outputFormat) {
		Path outputPath = Paths.get(prefixPath + "/" + matrixName + CLUSTER_SUFFIX);
		// Builds one group per detailed-instance group, labelled in list order, so groups
		// [[a,b],[c]] become L1 holding a and b and L2 holding c.
		Clustering root = new Clustering(matrixName);
		int i = 1;
		// Requires the detailed instances to hold an entry for this instance key.
		for (List<String> group : issue.getDetailedInstances().get(matrixName)) {
			ClusterGroup cls = new ClusterGroup("L" + i);
			for (String name : group) {
				ClusterItem item = new ClusterItem(name);
				cls.add(item);
				// Each item gets both its child link and its parent link, so the tree can be
				// walked in either direction.
				item.setParent(cls);
			}

			i++;
			root.add(cls);
		}

		if (outputFormat.equalsIgnoreCase("dsm")) {
			clusterFileService.saveWithExtension(root, outputPath);
		} else if (outputFormat.equalsIgnoreCase("json")) {
			clusteringExportService.saveWithExtension(matrixName, root, outputPath);
		}
	}

	private void saveHistoryMatrix(String matrixName, String prefixPath, DependencyMatrix<String> issueMatrix,
			ParameterConfig config) {
		// Only history dependency types are kept before the matrix is saved under the -hdsm
		// suffix.
		saveMatrixWithSuffix(matrixName, prefixPath, getHistoryMatrix(issueMatrix), HDSM_SUFFIX, config.getOutputFormat());
	}

	private void saveStructureMatrix(String matrixName, String prefixPath, DependencyMatrix<String> issueMatrix,
			ParameterConfig config) {
		saveMatrixWithSuffix(matrixName, prefixPath, getStructMatrix(issueMatrix), SDSM_SUFFIX, config.getOutputFormat());
	}

	private void saveMatrixWithSuffix(String matrixName, String prefixPath, DependencyMatrix<String> issueMatrix,
			String suffix, String outputFormat) {
		// dsm goes through the matrix file service; json goes through the export service, which
		// also receives the instance name.
		Path outputPath = Paths.get(prefixPath + "/" + matrixName + suffix);
		if (outputFormat.equalsIgnoreCase("dsm")) {
			matrixFileService.saveWithExtension(issueMatrix, outputPath);
		} else if (outputFormat.equalsIgnoreCase("json")) {
			exportMatrixFileService.saveWithExtension(matrixName, issueMatrix, outputPath);
		}
	}

	private DependencyMatrix<String> getStructMatrix(DependencyMatrix<String> matrix) {
		// Keeps only the structural dependency types this matrix actually contains and filters the
		// matrix down to them; getHistoryMatrix does the same for history types.
		Collection<DependencyType> structDepTypes = ArchIssueUtil.filterStructDep(matrix.getDependencyTypes());
		return matrixFilterService.filterByDependencyTypes(matrix, structDepTypes);
	}

	private DependencyMatrix<String> getHistoryMatrix(DependencyMatrix<String> matrix) {
		Collection<DependencyType> historyDepTypes = ArchIssueUtil.filterHistoryDep(matrix.getDependencyTypes());
		return matrixFilterService.filterByDependencyTypes(matrix, historyDepTypes);
	}

	/**
	 * Output a csv index file and a refactoring html file for the instances of
	 * each type in ArchIssue, one folder per type.
	 *
	 * @param output a list of issues which are ArchIssue
	 * @param outputPath output folder
	 */
	public void outputInstances(List<ArchIssue> output, Path outputPath) throws IOException {
		for (ArchIssue issue : output) {
			Map<String, DependencyMatrix<String>> matrices = issue.getMatrices();
			if (matrices != null && (!matrices.isEmpty())) {
				// Only types with at least one instance matrix get a folder, created here with any
				// missing parents.
				Path issueDir = Paths.get(outputPath + "/" + issue.getType().getFilename());
				if (!issueDir.toFile().exists()) {
					issueDir.toFile().mkdirs();
				}

				String refactorFileName = String.format(REFACTOR_FILE_NAME_FORMAT, issue.getType().getFilename());
				// The page refactor-<filename>.html is read from the classpath relative to this
				// class's package and copied into the type folder.
				try (InputStream inputRefactorFile = ArchIssueService.class.getResourceAsStream(refactorFileName)) {
					Path outputRefactorFilePath = issueDir.resolve(refactorFileName);
					// An existing refactor file in the folder is replaced.
					Files.copy(inputRefactorFile, outputRefactorFilePath, StandardCopyOption.REPLACE_EXISTING);
				}

				// Instance keys must parse as integers; numeric order turns keys 1, 10, 2 into 1,
				// 2, 10, and a non-numeric key throws NumberFormatException.
				List<Entry<String, DependencyMatrix<String>>> list = new ArrayList<>(matrices.entrySet());
				Collections.sort(list, (e1, e2) -> {
					Integer index1 = Integer.parseInt(e1.getKey());
					Integer index2 = Integer.parseInt(e2.getKey());

					return index1.compareTo(index2);
				});

				StringBuilder sb = new StringBuilder();
				// Each type supplies its own printer, so the header and row layout differ by type,
				// and rows come out in the numeric key order above.
				AbstractPrinter printer = issue.getType().getPrinter();
				sb.append(printer.printHeader()); // print csv header
				for (Entry<String, DependencyMatrix<String>> entry : list) {// print csv body
					sb.append(printer.printBody(entry.getKey(), issue));
				}

				// The index is written as <filename>-index.csv, and opening the PrintWriter
				// truncates any existing file of that name.
				PrintWriter pw = new PrintWriter(issueDir.resolve(String.format(CSV_FILE_NAME_FORMAT, issue.getType().getFilename())).toString());
				pw.println(sb.toString());
				pw.close();
			} else {
				continue;
			}

		}

	}

	/**
	 * Output summary file for each type. Summary includes type name, instance count,
	 * file count and total file count
	 * 
	 * @param outputFolder the folder to save summary file
	 */
	public void outputSummary(List<ArchIssue> result, Path outputFolder) throws FileNotFoundException {
		// A single file covers all issues: a header, one row per issue, then a Total row.
		PrintWriter pw = new PrintWriter(outputFolder + "/" + ArchIssueKey.SUMMARY_NAME.getKey());
		pw.println("Type,InstanceCount,DistinctFileCount");
		int totalInstances = 0;
		Set<String> filesSet = new HashSet<>();

		for (ArchIssue issue : result) {
			pw.println(issue.getType().getIssueType() + "," + issue.getNumOfInstances() + "," + issue.getSize());
			// Instance counts are summed directly, but files are unioned in a set, so issues with
			// files {x,y} and {y,z} give a total of 3, not 4.
			totalInstances += issue.getNumOfInstances();
			issue.getInstances().values().forEach(files -> filesSet.addAll(files));
		}

		// The Total row is written without a trailing line break.
		pw.format("Total,%d,%d", totalInstances, filesSet.size());
		pw.close();
	}

	/**
	 * Supplies the detector map that process iterates.
	 */
	public void setLoader(DetectorLoader loader) {
		this.loader = loader;
	}

	public void setMatrixFilterService(DependencyMatrixFilterService matrixFilterService) {
		this.matrixFilterService = matrixFilterService;
	}

	public void setMetadataFileService(MetadataFileService metadataFileService) {
		this.metadataFileService = metadataFileService;
	}

	public void setExportMatrixFileService(DependencyMatrixExportService exportMatrixFileService) {
		this.exportMatrixFileService = exportMatrixFileService;
	}
	
	public void setClusteringExportService(ClusteringExportService clusteringExportService) {
		this.clusteringExportService = clusteringExportService;
	}
	
	public void setJsonExportService(JsonExportService jsonExportService) {
		this.jsonExportService = jsonExportService;
	}

}

/*
 * Groups the files that take part in architecture issues of one issue type and totals their bug
 * and change history measures. process reads every matrix under the issue-type folder whose base
 * name ends in the sdsm suffix, takes each matrix's variables as one issue's files, and adds a
 * combined entry holding the union of all those files. It then makes one cost space per entry and
 * fills only the measures whose keys appear in measureMaps. Binary dv8-dsm matrices are read
 * through matrixFileService and the JSON fallback through jsonMatrixImportService, so both setters
 * must run before process.
 */
package com.zalritro.dv8.console.debtexport.issue;

import com.zalritro.dv8.constant.ArchIssueKey;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyMatrixImportService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ArchIssueCostCalculatorService {

	/**
	 * Only matrices whose base name ends with this are read, and the issue name is the text before
	 * its first occurrence, so "a-sdsm-b-sdsm" becomes "a".
	 */
	private static final String SDSM_SUFFIX = "-sdsm";
	/**
	 * Must match the suffix ArchIssueCostExcel strips when it writes row names.
	 */
	private static final String COMBINE_SUFFIX = "-All";
	/**
	 * Maps an issue folder key to its issue name key; computeIssues looks up the last element of
	 * issueTypePath here, and an unknown folder gives null, so the combined entry becomes
	 * "null-All".
	 */
	public static final Map<String, String> ISSUE_TYPES;
	static {
		ISSUE_TYPES = new HashMap<String, String>();
		ISSUE_TYPES
				.put(ArchIssueKey.CLIQUE_FOLDER.getKey(), ArchIssueKey.CLIQUE.getKey());
		ISSUE_TYPES.put(ArchIssueKey.CROSSING_FOLDER.getKey(),
				ArchIssueKey.CROSSING.getKey());
		ISSUE_TYPES.put(ArchIssueKey.MODULARITY_VIOLATION_FOLDER.getKey(),
				ArchIssueKey.MODULARITY_VIOLATION.getKey());
		ISSUE_TYPES.put(ArchIssueKey.PACKAGE_CYCLE_FOLDER.getKey(),
				ArchIssueKey.PACKAGE_CYCLE.getKey());
		ISSUE_TYPES.put(ArchIssueKey.UNHEALTHY_INHERITANCE_FOLDER.getKey(),
				ArchIssueKey.UNHEALTHY_INHERITANCE.getKey());
		ISSUE_TYPES.put(ArchIssueKey.UNSTABLE_INTERFACE_FOLDER.getKey(),
				ArchIssueKey.UNSTABLE_INTERFACE.getKey());
	}

	private DependencyMatrixFileService matrixFileService;

	private DependencyMatrixImportService jsonMatrixImportService;

	/**
	 * Each space's size is the length of its file list, and any measure whose key is absent stays
	 * at -1.
	 */
	public List<ArchIssueCostSpace> process(Path issueTypePath,
			Map<String, Map<String, Double>> measureMaps,
			Map<String, Map<String, Set<String>>> measureSetMaps, int bugCover,
			int changeCover, Map<String, DependencyType> dependTypeMap) {
		List<ArchIssueCostSpace> spaces = new ArrayList<ArchIssueCostSpace>();

		Map<String, List<String>> archIssues = computeIssues(issueTypePath,
				dependTypeMap);
		// HashMap order, so the spaces, and the rows written from them, come in no fixed order.
		for (String name : archIssues.keySet()) {
			ArchIssueCostSpace space = new ArchIssueCostSpace(name);
			space.size = archIssues.get(name).size();
			spaces.add(space);
		}

		calculateHistoryMeasure(spaces, archIssues, measureMaps, measureSetMaps,
				bugCover, changeCover);

		return spaces;
	}

	/**
	 * Searches the folder recursively, so two matrices in different subfolders with the same
	 * stripped name collide and the later one replaces the earlier.
	 */
	private Map<String, List<String>> computeIssues(Path issueTypePath,
			Map<String, DependencyType> dependTypeMap) {
		Map<String, List<String>> issues = new HashMap<String, List<String>>();
		Set<String> allNodes = new HashSet<String>();
		String issueName = ISSUE_TYPES.get(issueTypePath.getFileName().toString());
		Collection<File> dsmFiles = FileUtils.listFiles(issueTypePath.toFile(),
				new String[] { "dv8-dsm" }, true);
		// JSON is read only when no dv8-dsm file exists at all; if some exist but none pass the
		// checks below, the result holds just the empty combined entry.
		if (dsmFiles.size() > 0) {
			for (File file : dsmFiles) {
				Path filePath = file.toPath();
				String matrixName = FilePathUtils.getBasenameFromPath(filePath);
				// Binary files must pass the validity check, while JSON files are loaded with no
				// such check.
				if (matrixFileService.isValidMatrixFile(filePath)
						&& matrixName.endsWith(SDSM_SUFFIX)) {
					DependencyMatrix<String> matrix = matrixFileService.load(filePath);
					List<String> nodes = matrix.getVariables();
					matrixName = matrixName.substring(0, matrixName.indexOf(SDSM_SUFFIX));
					issues.put(matrixName, nodes);
					allNodes.addAll(nodes);
				}
			}
		} else {
			// no binary matrices found, fall back to JSON matrices
			dsmFiles = FileUtils.listFiles(issueTypePath.toFile(),
					new String[] { "json" }, true);
			for (File file : dsmFiles) {
				Path filePath = file.toPath();
				String matrixName = FilePathUtils.getBasenameFromPath(filePath);
				if (matrixName.endsWith(SDSM_SUFFIX)) {
					DependencyMatrix<String> matrix = jsonMatrixImportService
							.loadDependencyMatrix(filePath, dependTypeMap);
					List<String> nodes = matrix.getVariables();
					matrixName = matrixName.substring(0, matrixName.indexOf(SDSM_SUFFIX));
					issues.put(matrixName, nodes);
					allNodes.addAll(nodes);
				}
			}
		}
		// allNodes is a set, so a file in several issues counts once: issues {A,B} and {B,C} give
		// a combined size of 3.
		issues.put(issueName + COMBINE_SUFFIX, new ArrayList<String>(allNodes));
		return issues;
	}

	/**
	 * measureSetMaps must hold "BF" and "CF" whenever measureMaps does, since those entries are
	 * read without a check.
	 */
	private void calculateHistoryMeasure(List<ArchIssueCostSpace> spaces,
			Map<String, List<String>> issues,
			Map<String, Map<String, Double>> measureMaps,
			Map<String, Map<String, Set<String>>> measureSetMaps, int bugCover,
			int changeCover) {

		Map<String, Double> bugFreqMap = null;
		Map<String, Double> bugChurnMap = null;
		Map<String, Double> changeFreqMap = null;
		Map<String, Double> changeChurnMap = null;

		Map<String, Set<String>> bugCountFreqMap = null;
		Map<String, Set<String>> changeCountFreqMap = null;
		if (measureMaps.containsKey("BF")) {
			bugFreqMap = measureMaps.get("BF");
			bugCountFreqMap = measureSetMaps.get("BF");
			for (ArchIssueCostSpace space : spaces) {
				space.currentDefects = computeSetMeasures(
						issues.get(space.getName()), bugCountFreqMap);
				// With a zero or negative threshold the two ratios stay at -1 and are left out of
				// the space's text form.
				if (bugCover > 0) {
					space.bugCover = computeRecall(issues.get(space.getName()),
							bugFreqMap, bugCover);
					space.bugginess = computePrecision(issues.get(space.getName()),
							bugFreqMap, bugCover);
				}
			}
		}
		if (measureMaps.containsKey("BC")) {
			bugChurnMap = measureMaps.get("BC");
			for (ArchIssueCostSpace space : spaces) {
				space.totLocDefect = computeMeasures(issues.get(space.getName()),
						bugChurnMap);
			}
		}
		if (measureMaps.containsKey("CF")) {
			changeFreqMap = measureMaps.get("CF");
			changeCountFreqMap = measureSetMaps.get("CF");
			for (ArchIssueCostSpace space : spaces) {
				space.currentChanges = computeSetMeasures(issues.get(space.getName()),
						changeCountFreqMap);
				if (changeCover > 0) {
					space.changeCover = computeRecall(issues.get(space.getName()),
							changeFreqMap, changeCover);
					space.changginess = computePrecision(issues.get(space.getName()),
							changeFreqMap, changeCover);
				}
			}
		}
		if (measureMaps.containsKey("CC")) {
			changeChurnMap = measureMaps.get("CC");
			for (ArchIssueCostSpace space : spaces) {
				space.totLocChanged = computeMeasures(issues.get(space.getName()),
						changeChurnMap);
			}
		}

	}

	/**
	 * Share of the issue's files whose measure reaches the threshold: 4 files with one at 5 and
	 * threshold 3 give 0.25. An empty issue gives 0/0, which is NaN.
	 */
	private double computePrecision(List<String> issue,
			Map<String, Double> measureMap, int threshold) {
		double num = 0;
		for (String node : issue) {
			if (measureMap.containsKey(node) && measureMap.get(node) >= threshold) {
				num++;
			}
		}
		return num / issue.size();
	}

	/**
	 * Issue files at or above the threshold divided by all mapped files at or above it: 2 of 8
	 * gives 0.25. NaN when no file reaches the threshold.
	 */
	private double computeRecall(List<String> issue, Map<String, Double> measureMap,
			int threshold) {
		double num = 0, total = 0;
		for (String node : issue) {
			if (measureMap.containsKey(node) && measureMap.get(node) >= threshold) {
				num++;
			}
		}
		for (Double d : measureMap.values()) {
			if (d >= threshold) {
				total++;
			}
		}
		return num / total;
	}

	/**
	 * Counts distinct entries across the issue's files, so A {x,y} and B {y,z} give 3, not 4.
	 */
	private double computeSetMeasures(List<String> issue,
			Map<String, Set<String>> measureMap) {
		Set<String> sum = new HashSet<String>();
		for (String node : issue) {
			if (measureMap.containsKey(node)) {
				sum.addAll(measureMap.get(node));
			}
		}
		return sum.size();
	}

	/**
	 * Plain sum; files absent from the map add nothing, and an empty issue gives 0.
	 */
	private double computeMeasures(List<String> issue, Map<String, Double> measureMap) {
		double value = 0;
		for (String node : issue) {
			if (measureMap.containsKey(node)) {
				value += measureMap.get(node);
			}
		}
		return value;
	}

	public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
		this.matrixFileService = matrixFileService;
	}

	public void setJsonMatrixImportService(
			DependencyMatrixImportService jsonMatrixImportService) {
		this.jsonMatrixImportService = jsonMatrixImportService;
	}

}

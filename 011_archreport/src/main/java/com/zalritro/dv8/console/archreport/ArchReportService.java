/*
 * Runs an architecture report from start to end. It builds the list of report commands that the
 * flags in ArchReportParams ask for and stages the extended config XML and revision history into
 * the output folder. It then runs each command in a shell taken from a Spring context, and each
 * command writes into one shared ArchReport. After that it derives per-file fan-in, fan-out and
 * line counts from the structure DSM, writes the report document and a per-file CSV, saves a
 * project file that points at whichever outputs exist, and can clean up and zip the output folder.
 * The params map is also shared state: early steps rewrite paths in it, and later steps read those
 * paths, so the order of steps in execute matters.
 */
package com.zalritro.dv8.console.archreport;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.archreport.model.ArchReport;
import com.zalritro.dv8.archreport.service.ArchReportDocumentService;
import com.zalritro.dv8.console.archreport.command.ReportCommand;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.constant.ArchIssueKey;
import com.zalritro.dv8.constant.IssueListKey;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.internal.SimpleBidiDependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixBuilder;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;
import com.zalritro.dv8.project.ProjectFileService;
import com.zalritro.dv8.project.internal.SimpleProject;
import com.zalritro.dv8.util.FilePathUtils;
import com.zalritro.dv8.util.StringFormatUtil;
import com.zalritro.dv8.util.ZipUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Holds no per-run state, only the three injected services, which must be set through the setters
 * before running; each execute call creates a fresh ArchReport.
 */
public class ArchReportService {
	private static final Logger logger = LogManager.getLogger(ArchReportService.class);
	/**
	 * Spring context used for every command whose needExtendedConfig returns false.
	 */
	private static final String BASE_CONFIG_LOCATION = "classpath:/META-INF/applicationConsoleContext.xml";

	/**
	 * Keys under which summary values are stored in the ArchReport hash values, filled by
	 * buildArchReport and buildMetricsReport.
	 */
	public static final String PROJECT_NAME_KEY = "projectname";
	public static final String SDSM_NUMBER_OF_FILES = "sdsmnumberoffiles";
	public static final String SDSM_NUMBER_OF_ISOLATED_FILES = "sdsmnumberofisolatedfiles";
	public static final String SDSM_METRIC_DL = "sdsmmetricdl";
	public static final String SDSM_METRIC_PC = "sdsmmetricpc";
	public static final String SDSM_METRIC_EXCLUDE_ISOLATED_DL = "sdsmmetricexcludeisolateddl";
	public static final String SDSM_METRIC_EXCLUDE_ISOLATED_PC = "sdsmmetricexcludeisolatedpc";

	/**
	 * JSON field names read from the decoupling-level and propagation-cost output files in
	 * buildMetricsReport.
	 */
	public static final String NUMBER_OF_FILES = "numberOfFiles";
	public static final String NUMBER_OF_ISOLATED_FILES = "numberOfIsolatedItems";
	public static final String DECOUPLING_LEVEL = "decouplingLevel";
	public static final String PROPAGATION_COST = "propagationCost";
	public static final String DECOUPLING_LEVEL_ISOLATED = "decouplingLevelExcludeIsolatedItems";
	public static final String PROPAGATION_COST_ISOLATED = "propagationCostExcludeIsolatedItems";

	/**
	 * Column order and per-column default for the per-file CSV; LinkedHashMap keeps insertion
	 * order so the header and each row line up, and a field no builder set for a file falls back
	 * here, e.g. LOC becomes "N/A" and counts become "0".
	 */
	public static final Map<String, String> FILE_STAT_FIELDS_MAP = new LinkedHashMap<>();

	static {
		FILE_STAT_FIELDS_MAP.put("FileName", "");
		FILE_STAT_FIELDS_MAP.put("LOC", "N/A");
		FILE_STAT_FIELDS_MAP.put("FanIn", "N/A");
		FILE_STAT_FIELDS_MAP.put("FanOut", "N/A");
		FILE_STAT_FIELDS_MAP.put("DistinctIssueCount", "0");
		FILE_STAT_FIELDS_MAP.put("TargetChangeCount", "0");
		FILE_STAT_FIELDS_MAP.put("TargetChurn", "0");
		FILE_STAT_FIELDS_MAP.put("ChangeCount", "0");
		FILE_STAT_FIELDS_MAP.put("ChangeChurn", "0");
		FILE_STAT_FIELDS_MAP.put("numClique", "0");
		FILE_STAT_FIELDS_MAP.put("numCrossing", "0");
		FILE_STAT_FIELDS_MAP.put("isCenter", "false");
		FILE_STAT_FIELDS_MAP.put("numModularityViolation", "0");
		FILE_STAT_FIELDS_MAP.put("numPackageCycle", "0");
		FILE_STAT_FIELDS_MAP.put("numUnhealthyInheritance", "0");
		FILE_STAT_FIELDS_MAP.put("numUnstableInterface", "0");
		FILE_STAT_FIELDS_MAP.put("isUnstableInterface", "false");
	}

	/**
	 * Order matches cells 1 to 6 of an arch issue file stat row, where cell 0 is the file name.
	 */
	public static final String[] ARCH_ISSUE_FIELDS = { "numClique", "numCrossing", "numModularityViolation",
			"numPackageCycle", "numUnhealthyInheritance", "numUnstableInterface" };
	public static final int FILE_NAME_INDEX = 0;

	/**
	 * File name plus the six ARCH_ISSUE_FIELDS counts, so a usable row needs at least 7 cells.
	 */
	public static final int SIZE_OF_ARCH_ISSUE_FILE_STAT = 7;

	/**
	 * A crossing row holds its file name at index 4 and so needs 5 cells; an unstable-interface
	 * row holds it at index 2 and needs 3.
	 */
	public static final int SIZE_OF_CROSSING_FILE = 5;
	public static final int SIZE_OF_UIF_FILE = 3;
	public static final int FILE_NAME_INDEX_IN_CRS = 4;
	public static final int FILE_NAME_INDEX_IN_UIF = 2;
	/**
	 * Also used to drop the FileName column when iterating CSV fields and as the value cell in
	 * two-cell stat rows.
	 */
	public static final int START_INDEX = 1;

	/**
	 * Set to "yes" only when the isolated file count is above zero; otherwise the key is never
	 * set.
	 */
	public static final String HAS_ISOLATED_FILES = "reporthasisolatedfiles";

	/**
	 * Chosen by buildArchReport when reportDocFormat is exactly "doc"; webService handles every
	 * other case.
	 */
	private ArchReportDocumentService documentService;
	private ArchReportDocumentService webService;
	private ProjectFileService projectFileService;

	/**
	 * Both entry points differ only in the shell bean name that runCommands fetches from each
	 * Spring context.
	 */
	public void run(ArchReportParams params) {
		execute(params, "console:shell");
	}

	public void runEmbedded(ArchReportParams params) {
		execute(params, "console:embeddedShell");
	}

	/**
	 * Config staging must precede runCommands because commands resolve the rewritten config paths;
	 * buildFileStat must precede the report builders because it fills the fanIn, fanOut and LOC
	 * tables; buildArchReport must precede buildProjectFile because it puts reportDocPath.
	 */
	private void execute(ArchReportParams params, String shellName) {
		ArchReport report = new ArchReport();

		List<ReportCommand> reportCommandList = prepareCommands(params);
		buildExtendedConfigIfNotGiven(params);
		buildHistoryFolderIfGiven(params);
		runCommands(reportCommandList, params, report, shellName);
		buildFileStat(params, report);
		buildArchReport(params, report);
		buildFileStatReport(params, report);
		buildProjectFile(params);
		runCleanup(reportCommandList, params);
		buildZipFile(params);
	}

	/**
	 * The history file is resolved against the input folder and copied to history/history.txt in
	 * the output folder, replacing any old copy; the param is then rewritten to that relative
	 * path, so later commands and the saved project point at the copy.
	 */
	private void buildHistoryFolderIfGiven(ArchReportParams params) {
		if (params.containsKey("revisionHistoryPath")) {
			Path history = Paths.get("history");
			try {
				FilePathUtils.ensurePathExist(params.getOutputPath(history));
				Files.copy(params.getInputPath(Paths.get(params.get("revisionHistoryPath"))),
						params.getOutputPath(
								history.resolve("history.txt")),
						StandardCopyOption.REPLACE_EXISTING);
				params.put("revisionHistoryPath",
						history.resolve("history.txt").toString());
			} catch (IOException ex) {
				throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_WRITE_ERROR, ex, "file",
						history.toString());
			}
		}
	}

	/**
	 * Both config files are always written under config/ in the output folder: a given path is
	 * copied as is, without input-folder resolution, and an absent one is replaced by the same
	 * bundled resource; the params are then rewritten to the relative config paths.
	 */
	private void buildExtendedConfigIfNotGiven(ArchReportParams params) {
		Path config = Paths.get("config");
		try {
			Path dependencyExtendedConfigPath = config
					.resolve("structure-extended-config.xml");
			Path historyExtendedConfigPath = config.resolve("history-extended-config.xml");

			FilePathUtils.ensurePathExist(params.getOutputPath(config));

			if (params.containsKey("dependencyExtendedConfig")) {
				Files.copy(Paths.get(params.get("dependencyExtendedConfig")),
						params.getOutputPath(dependencyExtendedConfigPath), StandardCopyOption.REPLACE_EXISTING);
			} else {
				try (InputStream in = ArchReportService.class.getResourceAsStream("dv8-extended-config.xml")) {
					Files.copy(in,
							params.getOutputPath(dependencyExtendedConfigPath), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// Relative path stored so runCommands can resolve it against the output folder with
			// getOutputPath.
			params.put("dependencyExtendedConfig", dependencyExtendedConfigPath.toString());
			
			if (params.containsKey("revisionHistoryExtendedConfig")) {
				Files.copy(Paths.get(params.get("revisionHistoryExtendedConfig")),
						params.getOutputPath(historyExtendedConfigPath), StandardCopyOption.REPLACE_EXISTING);
			} else {
				try (InputStream in = ArchReportService.class.getResourceAsStream("dv8-extended-config.xml")) {
					Files.copy(in,
							params.getOutputPath(historyExtendedConfigPath), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			params.put("revisionHistoryExtendedConfig",
					historyExtendedConfigPath.toString());

		} catch (IOException ex) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_WRITE_ERROR, ex, "file",
					config.toString());
		}
	}

	/**
	 * Builds and saves a project description; every optional output path goes through
	 * getExistedFilePath, so outputs a command did not produce are stored as null rather than as
	 * dangling paths.
	 */
	private void buildProjectFile(ArchReportParams params) {
		SimpleProject project = new SimpleProject(params.getProjectName());
		project.setArchReportParams(params.getParams());
		project.setSourceType(params.get("sourceType")); 
		project.setSourcePath(params.get("sourceCodePath"));
		project.setLanguage(params.get("sourceCodeLanguage"));
		project.setRevisionPath(params.get("revisionHistoryPath"));
		project.setVersion(params.get("projectVersion"));
		project.setRevisionStartTime(params.get("revisionHistoryStart"));
		project.setRevisionStopTime(params.get("revisionHistoryStop"));
		project.setChangeCostPath(getExistedFilePath(params, ArchReportParams.CHANGE_COST_FILE_PATH));
		project.setAntiPatternInstancesPath(getExistedFilePath(params, ArchReportParams.ARCH_ISSUE_FOLDER_PATH));
		project.setAntiPatternCostsPath(getExistedFilePath(params, ArchReportParams.ARCH_ISSUE_COST_FOLDER_PATH));
		project.setArchRootSpacesPath(getExistedFilePath(params, ArchReportParams.ARCH_ROOT_FOLDER_PATH));
		project.setArchRootRoiPath(getExistedFilePath(params, ArchReportParams.ARCH_ROOT_DEBT_FILE_PATH));
		project.setHotspotPath(getExistedFilePath(params, ArchReportParams.HOTSPOT_FOLDER_PATH));
		project.setActiveHotspotPath(getExistedFilePath(params, ArchReportParams.CHANGE_HOTSPOT_FOLDER_PATH));
		project.setSeedHotspotPath(getExistedFilePath(params, ArchReportParams.SEED_HOTSPOT_FOLDER_PATH));
		project.setFileMeasureReportPath(getExistedFilePath(params, ArchReportParams.ARCH_REPORT_FILE_STAT_PATH));

		// reportDocPath is only put by buildArchReport under this same flag, so the check keeps a
		// stale or absent value out of the project.
		if (params.isReportDocOn()) {
			project.setAnalysisSummaryPath(params.get("reportDocPath"));
		}
		project.setMatrices(getMatrices(params));
		project.setClusterings(getClusterings(params));
		// Saved in the output folder under the project name, with the extension added by the
		// service.
		projectFileService.saveWithExtension(project, params.getOutputPath(Paths.get(params.getProjectName())));
	}

	/**
	 * Maps "sdsm", "hdsm" and "merge" to relative DSM paths, including only those whose files
	 * exist; an empty map when none do.
	 */
	private Map<String, String> getMatrices(ArchReportParams params) {
		Map<String, String> matrices = new HashMap<>();
		if (Files.exists(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH))) {
			matrices.put("sdsm", ArchReportParams.STRUCTURE_DSM_PATH.toString());
		}
		if (Files.exists(params.getOutputPath(ArchReportParams.HISTORY_DSM_PATH))) {
			matrices.put("hdsm", ArchReportParams.HISTORY_DSM_PATH.toString());
		}
		if (Files.exists(params.getOutputPath(ArchReportParams.MERGED_DSM_PATH))) {
			matrices.put("merge",
					ArchReportParams.MERGED_DSM_PATH.toString());
		}
		return matrices;
	}

	/**
	 * Same pattern as getMatrices, for the "pkg" and "drh" clusterings.
	 */
	private Map<String, String> getClusterings(ArchReportParams params) {
		Map<String, String> clusterings = new HashMap<>();
		if (Files.exists(params.getOutputPath(ArchReportParams.NAMESPACE_CLUSTERING_PATH))) {
			clusterings.put("pkg",
					ArchReportParams.NAMESPACE_CLUSTERING_PATH.toString());
		}
		if (Files.exists(params.getOutputPath(ArchReportParams.DRH_CLUSTERING_PATH))) {
			clusterings.put("drh",
					ArchReportParams.DRH_CLUSTERING_PATH.toString());
		}
		return clusterings;
	}

	/**
	 * Checks existence under the output folder but returns the unresolved relative form, or null
	 * when the file is absent.
	 */
	private String getExistedFilePath(ArchReportParams params, Path path) {

		if (Files.exists(params.getOutputPath(path))) {
			return path.toString();
		}
		return null;
	}

	/**
	 * Order matters: fan tables, arch issue stats and the crossing and unstable-interface markers
	 * create entries for new files, while LOC and the issue-list maps only fill files already
	 * present, so a file that appears only in the LOC table is dropped from the CSV.
	 */
	private void buildFileStatReport(ArchReportParams params, ArchReport report) {
		if (params.isFileStatOn()) {
			Map<String, Map<String, String>> fileStatMap = new HashMap<>();
			buildSourceFileStat(report, fileStatMap, "fanIn", "FanIn");
			buildSourceFileStat(report, fileStatMap, "fanOut", "FanOut");
			buildListFileStat(report, fileStatMap, "LOC", "LOC");
			buildArchIssueFileStat(report, fileStatMap);
			buildArchIssueFileData(report, fileStatMap, ArchIssueKey.CRS_NAME.getKey(), SIZE_OF_CROSSING_FILE,
					FILE_NAME_INDEX_IN_CRS, "isCenter");
			buildArchIssueFileData(report, fileStatMap, ArchIssueKey.UIF_NAME.getKey(), SIZE_OF_UIF_FILE,
					FILE_NAME_INDEX_IN_UIF, "isUnstableInterface");
			buildMapFileStat(report, fileStatMap, IssueListKey.TARGET_ISSUE.getKey(),
					"DistinctIssueCount");
			buildMapFileStat(report, fileStatMap, IssueListKey.TARGET_CHANGE_COUNT.getKey(),
					"TargetChangeCount");
			buildMapFileStat(report, fileStatMap, IssueListKey.TARGET_CHURN.getKey(),
					"TargetChurn");
			buildMapFileStat(report, fileStatMap, IssueListKey.CHANGE_COUNT.getKey(),
					"ChangeCount");
			buildMapFileStat(report, fileStatMap, IssueListKey.CHANGE_CHURN.getKey(),
					"ChangeChurn");
			outputFileStat(params.getOutputPath(ArchReportParams.ARCH_REPORT_FILE_STAT_PATH), fileStatMap);
		}
	}

	/**
	 * Writes one header row from FILE_STAT_FIELDS_MAP keys, then one row per file in HashMap
	 * iteration order, so row order is not defined; any write failure is logged and rethrown as
	 * FILE_WRITE_ERROR.
	 */
	@SneakyThrows
	private void outputFileStat(Path path, Map<String, Map<String, String>> fileStatMap) {
		try (BufferedWriter writer = Files.newBufferedWriter(path)) {
			CSVWriter csvWriter = new CSVWriter(writer);
			Set<String> fieldsSet = FILE_STAT_FIELDS_MAP.keySet();
			String[] fields = fieldsSet.toArray(new String[fieldsSet.size()]);
			csvWriter.writeNext(fields);
			// With 17 fields this leaves the 16 after FileName, matching the cells added after the
			// file name in each row.
			fields = Arrays.copyOfRange(fields, START_INDEX, fields.length); // fields exclude 'FileName'
			for (Map.Entry<String, Map<String, String>> entry : fileStatMap.entrySet()) {
				ArrayList<String> row = new ArrayList<>();
				row.add(entry.getKey()); // Add 'FileName'
				for (String field : fields) {
					// A field no builder set for this file gets its default, e.g. a file seen only
					// in fanIn gets FanOut "N/A" and counts "0".
					row.add(entry.getValue().getOrDefault(field, FILE_STAT_FIELDS_MAP.get(field)));
				}
				csvWriter.writeNext(row.toArray(new String[row.size()]));
			}
		} catch (IOException ex) {
			logger.warn(String.format("Can not write to file %s", path));
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_WRITE_ERROR, ex, "file",
					path.toString());
		}
	}

	/**
	 * Reads two-cell rows [file, value] from a report table, creating an entry for every file and
	 * storing the value under key; a missing table leaves the map unchanged.
	 */
	private void buildSourceFileStat(ArchReport report, Map<String, Map<String, String>> fileStatMap, String name,
			String key) {
		List<List<String>> rows = report.getTableValue(name);
		if (Objects.isNull(rows)) {
			return;
		}
		for (List<String> row : rows) {
			fileStatMap.putIfAbsent(row.get(FILE_NAME_INDEX), new HashMap<>());
			Map<String, String> rowMap = fileStatMap.get(row.get(FILE_NAME_INDEX));
			rowMap.put(key, row.get(START_INDEX));
		}
	}

	/**
	 * Unlike buildSourceFileStat, only updates files already in the map; rows for unknown files
	 * are ignored.
	 */
	private void buildListFileStat(ArchReport report, Map<String, Map<String, String>> fileStatMap, String name,
			String key) {
		List<List<String>> rows = report.getTableValue(name);
		if (Objects.isNull(rows)) {
			return;
		}
		for (List<String> row : rows) {
			if (fileStatMap.containsKey(row.get(FILE_NAME_INDEX))) {
				Map<String, String> rowMap = fileStatMap.get(row.get(FILE_NAME_INDEX));
				rowMap.put(key, row.get(START_INDEX));
			}
		}
	}

	/**
	 * Reads a file-to-value map rather than a table and, like buildListFileStat, only updates
	 * files already present.
	 */
	private void buildMapFileStat(ArchReport report, Map<String, Map<String, String>> fileStatMap, String name,
			String key) {
		Map<String, String> fileMap = report.getTableHashValue(name);
		if (Objects.isNull(fileMap)) {
			return;
		}
		for (String file : fileMap.keySet()) {
			if (fileStatMap.containsKey(file)) {
				Map<String, String> rowMap = fileStatMap.get(file);
				rowMap.put(key, fileMap.get(file));
			}
		}
	}

	/**
	 * Marks each file found at index in a table's rows with key set to "true", creating the entry
	 * if needed; e.g. a 5-cell crossing row marks its cell 4 as isCenter.
	 */
	private void buildArchIssueFileData(ArchReport report, Map<String, Map<String, String>> fileStatMap, String name,
			int size, int index, String key) {
		List<List<String>> rows = report.getTableValue(name);
		if (Objects.isNull(rows)) {
			return;
		}
		for (List<String> row : rows) {
			if (row.size() >= size) { // Skip rows too short to hold a file name at the given index.
				fileStatMap.putIfAbsent(row.get(index), new HashMap<>());
				Map<String, String> rowMap = fileStatMap.get(row.get(index));
				rowMap.put(key, "true");
			}
		}
	}

	/**
	 * Copies cells 1 to 6 of each long-enough row into the six arch issue fields in
	 * ARCH_ISSUE_FIELDS order, so a row [f, 2, 0, 1, 0, 0, 3] gives numClique 2 and
	 * numUnstableInterface 3.
	 */
	private void buildArchIssueFileStat(ArchReport report, Map<String, Map<String, String>> fileStatMap) {
		List<List<String>> rows = report.getTableValue(ArchIssueKey.FILE_STAT_NAME.getKey());
		if (Objects.isNull(rows)) {
			return;
		}
		for (List<String> row : rows) {
			// A file stat row without proper issues will be filled with '0' by default.
			if (row.size() >= SIZE_OF_ARCH_ISSUE_FILE_STAT) {
				fileStatMap.putIfAbsent(row.get(FILE_NAME_INDEX), new HashMap<>());
				Map<String, String> rowMap = fileStatMap.get(row.get(FILE_NAME_INDEX));
				int index = START_INDEX;
				for (String name : ARCH_ISSUE_FIELDS) {
					rowMap.put(name, row.get(index++));
				}
			}
		}
	}

	/**
	 * Cleans up in the same order the commands ran, and only when the flag is on.
	 */
	private void runCleanup(List<ReportCommand> reportCommandList, ArchReportParams params) {
		if (params.isCleanUpStructuralOutput()) {
			reportCommandList.forEach(command -> command.cleanup(params));
		}
	}

	/**
	 * Zips the whole default output folder into the zip path; failure becomes FILE_WRITE_ERROR
	 * naming the zip file.
	 */
	public void buildZipFile(ArchReportParams params) {
		if (params.isCompressOn()) {
			Path outputPath = params.getOutputPath(ArchReportParams.ARCH_REPORT_ZIP_FILE_PATH);
			try {
				ZipUtil.zip(params.getOutputPath(ArchReportParams.DEFAULT_FOLDER_PATH), outputPath);
			} catch (IOException ex) {
				throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_WRITE_ERROR, ex, "file",
						outputPath.toString());
			}
		}
	}

	/**
	 * Requires the decoupling-level and propagation-cost files from the metrics commands, since
	 * buildMetricsReport reads both; the stored reportDocPath takes its extension from the path
	 * the service returns, e.g. a returned ".html" file gives ARCH_REPORT_FILE_PATH + ".html".
	 */
	public void buildArchReport(ArchReportParams params, ArchReport report) {
		if (params.isReportDocOn()) {
			report.setHashValue(PROJECT_NAME_KEY, params.getProjectName());
			buildMetricsReport(params, report);
			Path path;
			if (params.containsKey("reportDocFormat")
					&& params.get("reportDocFormat").equals("doc")) {
				path = documentService.saveWithExtension(report,
						params.getOutputPath(ArchReportParams.ARCH_REPORT_FILE_PATH));
			} else {
				path = webService.saveWithExtension(report,
						params.getOutputPath(ArchReportParams.ARCH_REPORT_FILE_PATH));
			}
			params.put("reportDocPath", ArchReportParams.ARCH_REPORT_FILE_PATH + "."
					+ FilenameUtils.getExtension(path.toString()));
		}
	}

	/**
	 * STRUCTURE commands always come first, and the list order is the run order; HISTORY and ISSUE
	 * are added once when any of arch issue, arch root or hotspot is on, e.g. arch root alone
	 * gives STRUCTURE, HISTORY, ISSUE, ARCHROOT.
	 */
	private List<ReportCommand> prepareCommands(ArchReportParams params) {
		List<ReportCommand> list = new ArrayList<>();

		list.addAll(ArchReportMode.STRUCTURE.getCommands());

		if (params.isMetricsOn() /* Include calculating propagation cost and decoupling level */) {
			list.addAll(ArchReportMode.METRICS.getCommands());
		}

		if (params.isArchissueOn() || params.isArchrootOn() || params.isHotspotOn()) {
			list.addAll(ArchReportMode.HISTORY.getCommands());
		}
		if (params.isArchissueOn() || params.isArchrootOn() || params.isHotspotOn()) {
			list.addAll(ArchReportMode.ISSUE.getCommands());
		}
		if (params.isArchissueOn()) {
			list.addAll(ArchReportMode.ARCHISSUE.getCommands());
		}
		if (params.isArchrootOn()) {
			list.addAll(ArchReportMode.ARCHROOT.getCommands());
		}
		if (params.isHotspotOn()) {
			list.addAll(ArchReportMode.HOTSPOT.getCommands());
		}

		return list;
	}

	/**
	 * Counts are formatted with getLongIntegerString, while DL and PC are copied as raw strings; a
	 * missing or non-numeric count makes Integer.valueOf throw NumberFormatException, and
	 * unreadable files become FILE_READ_ERROR.
	 */
	@SneakyThrows
	private void buildMetricsReport(ArchReportParams params, ArchReport report) {
		ObjectMapper mapper = new ObjectMapper();
		try (Reader dlReader = Files.newBufferedReader(params.getOutputPath(ArchReportParams.DECOUPLING_LEVEL_FILE_PATH));
				Reader pcReader = Files.newBufferedReader(params.getOutputPath(ArchReportParams.PROPAGATION_COST_FILE_PATH))) {
			Map<String, String> dlData = mapper.readValue(dlReader, new TypeReference<Map<String, String>>() {
			});
			Map<String, String> pcData = mapper.readValue(pcReader, new TypeReference<Map<String, String>>() {
			});
			report.setHashValue(SDSM_NUMBER_OF_FILES, StringFormatUtil
					.getLongIntegerString(Integer.valueOf(dlData.get(NUMBER_OF_FILES)).intValue()));
			report.setHashValue(SDSM_NUMBER_OF_ISOLATED_FILES, StringFormatUtil
					.getLongIntegerString(Integer.valueOf(dlData.get(NUMBER_OF_ISOLATED_FILES)).intValue()));
			report.setHashValue(SDSM_METRIC_DL, dlData.get(DECOUPLING_LEVEL));
			report.setHashValue(SDSM_METRIC_PC, pcData.get(PROPAGATION_COST));
			// Defaults the exclude-isolated values to the overall values; they are overwritten
			// below only when isolated files exist.
			report.setHashValue(SDSM_METRIC_EXCLUDE_ISOLATED_DL, dlData.get(DECOUPLING_LEVEL));
			report.setHashValue(SDSM_METRIC_EXCLUDE_ISOLATED_PC, pcData.get(PROPAGATION_COST));
			int numOfIsolatedFiles = Integer.valueOf(dlData.get(NUMBER_OF_ISOLATED_FILES));

			// E.g. numberOfIsolatedItems "3" sets the flag and the exclude-isolated metrics, while
			// "0" leaves them equal to the overall metrics.
			if (numOfIsolatedFiles > 0) {
				report.setHashValue(HAS_ISOLATED_FILES, "yes");
				report.setHashValue(SDSM_METRIC_EXCLUDE_ISOLATED_DL, dlData.get(DECOUPLING_LEVEL_ISOLATED));
				report.setHashValue(SDSM_METRIC_EXCLUDE_ISOLATED_PC, pcData.get(PROPAGATION_COST_ISOLATED));
			}

		} catch (IOException ex) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
		}
	}

	/**
	 * Each command gets a new Spring context, built from a transformed extended config or the base
	 * classpath config; it runs in the named shell bean and then reports into the shared report.
	 * An IOException becomes a fatal OUTPUT_LOG_ERROR that stops the remaining commands.
	 */
	private void runCommands(List<ReportCommand> reportCommandList, ArchReportParams params, ArchReport report,
			String shellName) {

		reportCommandList.forEach(command -> {
			try {
				AbstractApplicationContext context;
				if (command.needExtendedConfig(params)) {
					Path customConfigPath = customConfigFrom(
							params.getOutputPath(Paths.get(command.getExtendedConfigPath(params))).toString());
					// The "file:" prefix makes Spring read the temporary config from the file
					// system.
					context = new FileSystemXmlApplicationContext(new StringBuilder().append("file:")
							.append(customConfigPath.toString()).toString());
				} else {
					context = new ClassPathXmlApplicationContext(BASE_CONFIG_LOCATION);
				}
				Shell shell = context.getBean(shellName, Shell.class);
				command.execute(shell, params);
				command.report(report, params);
			} catch (IOException ex) {
				logger.error("Unable to output running log.", ex);
				throw DeviateExceptionBuilder.buildFatal(ErrorCodeRegistry.OUTPUT_LOG_ERROR);
			}
		});
	}

	/**
	 * Applies the bundled XSLT to the given config and writes the result to a new temp file that
	 * is deleted on JVM exit; each call creates its own file.
	 */
	@SneakyThrows
	private Path customConfigFrom(String sourcePath) {
		TransformerFactory factory = TransformerFactory.newInstance();
		Path configFilePath;
		try {
			configFilePath = Files.createTempFile("dv8-console-", "-config.xml");
			logger.debug("Loading Spring configuration from: {}", configFilePath);
			configFilePath.toFile().deleteOnExit();
		} catch (IOException ex) {
			logger.error("Unable to create temporary file for loading configuration.", ex);
			throw DeviateExceptionBuilder.buildFatal(ErrorCodeRegistry.INVALID_CONFIG_FILE);
		}
		try (InputStream xsltIn = ArchReportService.class.getResourceAsStream(
				"import-external-spring-config.xslt");
				InputStream in = Files.newInputStream(Paths.get(sourcePath), StandardOpenOption.READ);
				OutputStream out = Files.newOutputStream(configFilePath, StandardOpenOption.WRITE,
						StandardOpenOption.CREATE)) {
			Transformer transformer = factory.newTransformer(new StreamSource(xsltIn));
			transformer.transform(new StreamSource(in), new StreamResult(out));
		} catch (NoSuchFileException e) {
			throw DeviateExceptionBuilder.buildFatal(
					com.zalritro.dv8.console.ErrorCodeRegistry.EXTENDED_CONFIG_FILE_NOT_FOUND, "file",
					sourcePath);
		} catch (IOException | TransformerException ex) {
			logger.error("Unable to process extended configuration file.", ex);
			throw DeviateExceptionBuilder.buildFatal(ErrorCodeRegistry.INVALID_CONFIG_FILE);
		}
		return configFilePath;
	}

	/**
	 * Runs only when the structure DSM exists; otherwise no fan or LOC tables are made and
	 * sdsmlocoffiles is never set.
	 */
	public void buildFileStat(ArchReportParams params, ArchReport report) {
		Path dsmPath = params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH);
		if (Files.exists(dsmPath)) {
			DependencyMatrixFileService service = new SimpleDependencyMatrixFileService();
			DependencyMatrix<String> matrix = service.load(dsmPath);
			reportFileStat(report, params, matrix);
			reportLocStat(report, params, matrix);
		}
	}

	/**
	 * Copies the matrix into a bidirectional form so the counts of incoming and outgoing entries
	 * per variable give fan-in and fan-out; rows follow matrix index order.
	 */
	public void reportFileStat(ArchReport report, ArchReportParams params, DependencyMatrix<String> matrix) {
		if (params.isFileStatOn()) {
			SimpleBidiDependencyMatrix<String> preprocessedMatrix = SimpleBidiDependencyMatrix
					.from(SimpleDependencyMatrixBuilder.copyOf(matrix));
			List<List<String>> fanIn = new LinkedList<>();
			List<List<String>> fanOut = new LinkedList<>();
			for (int i = 0; i < preprocessedMatrix.getSize(); i++) {
				List<String> fanInRow = Arrays
						.asList(preprocessedMatrix.getVariable(i), String.valueOf(preprocessedMatrix.getIncoming(i).size()));
				List<String> fanOutRow = Arrays
						.asList(preprocessedMatrix.getVariable(i), String.valueOf(preprocessedMatrix.getOutgoing(i).size()));
				fanIn.add(fanInRow);
				fanOut.add(fanOutRow);
			}
			report.setTableValue("fanIn", fanIn);
			report.setTableValue("fanOut", fanOut);
		}
	}

	@SneakyThrows
	public void reportLocStat(ArchReport report, ArchReportParams params, DependencyMatrix<String> matrix) {
		if (params.containsKey("sourceCodeMetricPath")) {
			Path metricPath = Paths.get(params.get("sourceCodeMetricPath"));
			try (Reader reader = Files.newBufferedReader(metricPath)) {
				CSVReaderBuilder builder = new CSVReaderBuilder(reader);
				CSVReader csvReader = builder.withSkipLines(1).build();
				List<List<String>> metrics = csvReader.readAll().stream()
						.map(cells -> Arrays.asList(cells[1].trim(), cells[2].trim())) // Keep only the file name and
																						// line count columns
						.filter(metric -> matrix.getVariables().indexOf(metric.get(0)) > -1)
						.collect(Collectors.toList());

				if (params.isFileStatOn()) {
					report.setTableValue("LOC", metrics);
				}

				report.setHashValue("sdsmlocoffiles",
						StringFormatUtil.getLongIntegerString(
								metrics.stream().mapToInt(metric -> Integer.valueOf(metric.get(1))).sum()));
			} catch (IOException ex) {
				throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
			}
		} else {
			// Marks the line count total as unavailable when no metric file is given.
			report.setHashValue("sdsmlocoffiles", "-");
		}
	}

	/**
	 * Used for "doc" reports in buildArchReport; must be set before a run that builds the report
	 * document.
	 */
	public void setDocumentService(ArchReportDocumentService documentService) {
		this.documentService = documentService;
	}

	/**
	 * Used for every report format other than "doc".
	 */
	public void setWebService(ArchReportDocumentService webService) {
		this.webService = webService;
	}

	/**
	 * Must be set before any run, since buildProjectFile always saves through it.
	 */
	public void setProjectFileService(ProjectFileService projectFileService) {
		this.projectFileService = projectFileService;
	}

}

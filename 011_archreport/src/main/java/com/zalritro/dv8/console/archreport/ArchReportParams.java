/*
 * Holds the settings of one analysis run as string key/value pairs, together with four flags that
 * callers set after construction, and defines as constants the setting keys and the relative
 * layout of the result files. The input root, output root and project name are fixed once in the
 * constructor, with the working directory and "New Project" as defaults. getInputPath places
 * relative paths under the input root, and getOutputPath places them under the output root and a
 * folder named after the project. Mode switches read the map on every call and, apart from
 * compression, count a missing key as on.
 */
package com.zalritro.dv8.console.archreport;

import com.zalritro.dv8.constant.ArchIssueKey;
import com.zalritro.dv8.constant.HotspotKey;
import com.zalritro.dv8.constant.IssueListKey;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class ArchReportParams {
    /**
     * Every path constant here is relative, so getOutputPath puts it under
     * outputFolder/projectName; with outputFolder out and projectName demo, STRUCTURE_DSM_PATH
     * becomes out/demo/dv8-analysis-result/dsm/structure-dsm.dv8-dsm.
     */
    public static final Path DEFAULT_FOLDER_PATH = Paths.get("dv8-analysis-result");

    public static final Path DSM_FOLDER_PATH = DEFAULT_FOLDER_PATH.resolve("dsm");
    public static final Path STRUCTURE_DSM_PATH = DSM_FOLDER_PATH.resolve("structure-dsm.dv8-dsm");
    public static final Path JSON_FORMAT_STRUCTURE_DSM_PATH = DSM_FOLDER_PATH.resolve("structure-dsm.json");
    public static final Path HISTORY_DSM_PATH = DSM_FOLDER_PATH.resolve("history-dsm.dv8-dsm");
    public static final Path MERGED_DSM_PATH = DSM_FOLDER_PATH.resolve("merged-dsm.dv8-dsm");
    /**
     * These export paths share the base names of the .dv8-dsm files above but carry no extension.
     */
    public static final Path EXPORT_STRUCTURE_DSM_PATH = DSM_FOLDER_PATH.resolve("structure-dsm");
    public static final Path EXPORT_HISTORY_DSM_PATH = DSM_FOLDER_PATH.resolve("history-dsm");
    public static final Path EXPORT_MERGED_DSM_PATH = DSM_FOLDER_PATH.resolve("merged-dsm");
    public static final Path NAMESPACE_CLUSTERING_PATH = DSM_FOLDER_PATH.resolve("pkg-clustering.dv8-clsx");
    public static final Path DRH_CLUSTERING_PATH = DSM_FOLDER_PATH.resolve("drh-clustering.dv8-clsx");
    public static final Path EXPORT_NAMESPACE_CLUSTERING_PATH = DSM_FOLDER_PATH.resolve("pkg-clustering");
    public static final Path EXPORT_DRH_CLUSTERING_PATH = DSM_FOLDER_PATH.resolve("drh-clustering");
    public static final Path HISTORY_PARAMS_OUTPUT_PATH = DSM_FOLDER_PATH.resolve("history-params-output.json");

    public static final Path LIST_FOLDER_PATH = DEFAULT_FOLDER_PATH.resolve("maintenance-costs");
    public static final Path METRICS_FOLDER_PATH = DEFAULT_FOLDER_PATH.resolve("metrics");
    public static final Path DECOUPLING_LEVEL_FILE_PATH = METRICS_FOLDER_PATH.resolve("decoupling-level.json");
    public static final Path PROPAGATION_COST_FILE_PATH = METRICS_FOLDER_PATH.resolve("propagation-cost.json");
    public static final Path INDEPENDENCE_LEVEL_FILE_PATH = METRICS_FOLDER_PATH.resolve("independence-level.json");

    public static final Path ISSUE_FOLDER_PATH = DEFAULT_FOLDER_PATH.resolve("anti-pattern");

    public static final Path ARCH_ISSUE_FOLDER_PATH = ISSUE_FOLDER_PATH.resolve("anti-pattern-instances");

      public static final Path ARCH_ISSUE_COST_FOLDER_PATH = ISSUE_FOLDER_PATH.resolve("anti-pattern-costs");
      /**
       * Both summary names come from ArchIssueKey; the instance summary sits in the instances
       * folder and the cost summary in the costs folder.
       */
      public static final Path ARCH_ISSUE_SUMMARY_FILE_PATH = ARCH_ISSUE_FOLDER_PATH.resolve(ArchIssueKey.SUMMARY_NAME.getKey());
      public static final Path ARCH_ISSUE_COST_SUMMARY_FILE_PATH = ARCH_ISSUE_COST_FOLDER_PATH.resolve(ArchIssueKey.CSV_SUMMARY_NAME.getKey());

      public static final Path ROOT_FOLDER_PATH = DEFAULT_FOLDER_PATH.resolve("root");
      public static final Path ARCH_ROOT_FOLDER_PATH = ROOT_FOLDER_PATH.resolve("root-spaces");

      public static final Path ARCH_ROOT_INDEX_FILE_PATH = ARCH_ROOT_FOLDER_PATH.resolve("root-index.csv");
      /**
       * The root debt spreadsheet and the two CSVs below sit directly in the root folder, one
       * level above root-spaces.
       */
      public static final Path ARCH_ROOT_DEBT_FILE_PATH = ROOT_FOLDER_PATH.resolve("root-roi.xlsx");

    public static final Path ARCH_ROOT_DEBT_ROI_FILE_PATH = ROOT_FOLDER_PATH.resolve("root-debt-roi.csv");
    public static final Path ARCH_ROOT_DEBT_CSV_FILE_PATH = ROOT_FOLDER_PATH.resolve("root-debt-summary.csv");

    /**
     * The file name comes from IssueListKey and is placed in the maintenance-costs folder.
     */
    public static final Path CHANGE_COST_FILE_PATH = LIST_FOLDER_PATH.resolve(IssueListKey.CHANGE_COST_FILE.getKey());

    public static final Path HOTSPOT_FOLDER_PATH = DEFAULT_FOLDER_PATH.resolve("hotspot");

    public static final Path CHANGE_HOTSPOT_FOLDER_PATH = HOTSPOT_FOLDER_PATH.resolve(HotspotKey.CHANGE_HOTSPOT_FOLDER.getKey());
    /**
     * The index and ROI files resolve against HOTSPOT_FOLDER_PATH itself, not against the
     * change-hotspot folder, so they sit beside that folder; the names come from HotspotKey.
     */
    public static final Path CHANGE_HOTSPOT_INDEX_PATH = HOTSPOT_FOLDER_PATH.resolve(HotspotKey.CHANGE_HOTSPOT_INDEX.getKey());
    public static final Path CHANGE_HOTSPOT_ROI_FILE_PATH = HOTSPOT_FOLDER_PATH.resolve(HotspotKey.CHANGE_HOTSPOT_ROI.getKey());
    public static final Path CHANGE_HOTSPOT_ROI_CSV_PATH = HOTSPOT_FOLDER_PATH.resolve(HotspotKey.CHANGE_HOTSPOT_ROI_CSV.getKey());
    public static final Path CHANGE_HOTSPOT_ROI_SUMMARY_CSV_PATH = HOTSPOT_FOLDER_PATH.resolve(HotspotKey.CHANGE_HOTSPOT_ROI_SUMMARY_CSV.getKey());

    public static final Path SEED_HOTSPOT_FOLDER_PATH = HOTSPOT_FOLDER_PATH.resolve(HotspotKey.SEED_HOTSPOT_FOLDER.getKey());
    public static final Path SEED_HOTSPOT_ROI_FILE_PATH = HOTSPOT_FOLDER_PATH.resolve(HotspotKey.SEED_HOTSPOT_ROI.getKey());
    public static final Path SEED_HOTSPOT_ROI_CSV_PATH = HOTSPOT_FOLDER_PATH.resolve(HotspotKey.SEED_HOTSPOT_ROI_CSV.getKey());
    public static final Path SEED_HOTSPOT_ROI_SUMMARY_CSV_PATH = HOTSPOT_FOLDER_PATH.resolve(HotspotKey.SEED_HOTSPOT_ROI_SUMMARY.getKey());

    public static final Path ARCH_REPORT_FILE_PATH = DEFAULT_FOLDER_PATH.resolve("analysis-summary");
    /**
     * Resolved from the working directory rather than from DEFAULT_FOLDER_PATH, so the archive
     * sits beside the result folder; through getOutputPath it becomes
     * outputFolder/projectName/dv8-analysis-result.zip.
     */
    public static final Path ARCH_REPORT_ZIP_FILE_PATH = Paths.get("dv8-analysis-result.zip");

    public static final Path ARCH_REPORT_FILE_STAT_PATH = DEFAULT_FOLDER_PATH.resolve("file-measure-report.csv");

    public static final String DEPENDENCY_NAME = "dependency";
    public static final String DEPENDS_OUTPUT_PATH = "depends-output";

    /**
     * Keys looked up in the params map, that is, the left-hand names in the params file, such as
     * sourceCodePath=src.
     */
    public static final String PROJECT_SOURCE_PATH_KEY = "sourceCodePath";
    public static final String SOURCE_CODE_LANGUAGE_KEY = "sourceCodeLanguage";
    public static final String PROJECT_DEPENDS_PATH_KEY = "dependencyFilePath";
    public static final String PROJECT_SOURCE_TYPE_KEY = "sourceType";
    public static final String PROJECT_NAME = "projectName";
    public static final String PROJECT_VERSION = "projectVersion";

    public static final String INPUT_FOLDER_KEY = "inputFolder";
    public static final String OUTPUT_FOLDER_KEY = "outputFolder";

    /**
     * isModeOn compares against this value ignoring case, so on, ON and On all enable a mode.
     */
    public static final String MODE_ON = "on";
    public static final String REPORT_DOC_MODE_KEY = "runReportDoc";
    public static final String REPORT_DOC_FORMAT_KEY = "reportDocFormat";
    public static final String COMPRESS_MODE_KEY = "runCompress";
    public static final String CLUSTERING_MODE_KEY = "runClustering";
    public static final String METRICS_MODE_KEY = "runMetrics";
    public static final String ARCHISSUE_MODE_KEY = "runArchissue";
    public static final String ARCHROOT_MODE_KEY = "runArchroot";
    public static final String HOTSPOT_MODE_KEY = "runHotspot";
    public static final String CLEAN_UP_MODE_KEY = "runCleanUpStructuralOutput";
    public static final String FILE_STAT_MODE_KEY = "runFileStat";

    public static final String FILE_STAT_FAN_IN = "fanIn";
    public static final String FILE_STAT_FAN_OUT = "fanOut";
    public static final String FILE_STAT_LOC = "LOC";
    public static final String SDSM_LOC_OF_FILES = "sdsmlocoffiles";
    public static final String CODE_METRIC_FILE = "sourceCodeMetricPath";
    
    /**
     * Both names share the base name dependency, one as JSON and one as CSV.
     */
    public static final String DEPENDENCY_FILE_NAME = "dependency.json";
    public static final String METRICS_FILE_NAME = "dependency.csv";

    public static final String CLUSTERING_OUTPUT_FORMAT = "clusteringOutputFormat";
    public static final String DSM_OUTPUT_FORMAT = "dsmOutputFormat";

    public static final String REVISION_HISTORY_TYPE = "revisionHistoryType";
    public static final String GIT_TYPE = "git";
    public static final String GITTXT_TYPE = "gittxt";
    public static final String SVNTXT_TYPE = "svntxt";
    public static final String REVISION_HISTORY_PATH = "revisionHistoryPath";
    public static final String REVISION_HISTORY_EXTENDED_CONFIG_KEY = "revisionHistoryExtendedConfig";
    public static final String DEPENDENCY_EXTENDED_CONFIG_KEY = "dependencyExtendedConfig";
    public static final String DSM_DEPEND_PATH_KEY = "dependencyTypeMappingPath";

    public static final String HOTSPOT_OUTPUT_FORMAT_KEY = "hotspotOutputFormat";
    public static final String HOTSPOT_DEBT_OUTPUT_FORMAT_KEY = "hotspotDebtOutputFormat";
    public static final String CSV_OPTION = "csv";

    public static final String SCM_LOG_OPTION_START = "revisionHistoryStart";
    public static final String SCM_LOG_OPTION_STOP = "revisionHistoryStop";
    public static final String SCM_LOG_START = "start";
    public static final String SCM_LOG_STOP = "stop";
    public static final String SCM_ISSUE_ID_PATTERN_KEY = "changeCostTargetIssueIdPattern";
    public static final String SCM_LOG_MAX_COCHANGE_COUNT = "revisionHistoryCochangeThreshold";
    public static final String MAX_COCHANGE_COUNT = "maxCochangeCount";
    public static final String CHANGE_COST_TARGETISSUECSV_KEY = "changeCostTargetIssuePath";

    public static final String BUILT_IN_DSM_FORMAT = "dsm";

    public static final String CLUSTERING_RECURSIVE_KEY = "clusteringRecursive";

    public static final String REPORT_DOC_PATH = "reportDocPath";

    public static final String STRUCTURE_EXTENDED_CONFIG_FILE = "structure-extended-config.xml";
    public static final String HISTORY_EXTENDED_CONFIG_FILE = "history-extended-config.xml";
    public static final String CONFIG_PATH = "config";
    public static final String DEFAULT_EXTENDED_CONFIG_XML_FILE = "dv8-extended-config.xml";
    public static final String HISTORY_PATH = "history";
    public static final String HISTORY_FILE = "history.txt";
    public static final String OPTION_PREFIX = "-";

    /**
     * The caller's map is kept by reference, not copied, so put writes into it, and later changes
     * made through that map show up in get and in the mode checks.
     */
    private Map<String, String> params;
    /**
     * These four flags start false and change only through their setters; the constructor does not
     * derive them from the map.
     */
    private boolean includeHistory;
    private boolean includeMerge;
    private boolean includeArchRoot;
    /**
     * Fixed at construction: a later put of inputFolder, outputFolder or projectName does not
     * change these.
     */
    private final Path inputFolder;
    private final Path outputFolder;
    private final String projectName;
    private boolean includeChangeCostList;


    public ArchReportParams(Map<String, String> params) {
        this.params = params;
        // Resolving against this empty path returns the other path unchanged, so by default
        // relative inputs and outputs stay relative and are taken against the JVM working
        // directory when opened.
        Path workDir = Paths.get("");

        // The default value of inputFolder is the work directory so analysis files could be specified as relative path to this directory
        if(params.containsKey(INPUT_FOLDER_KEY)) {
            // containsKey decides here, so a present key always overrides the default, and a
            // relative value such as data is itself taken against the working directory.
            inputFolder = Paths.get(params.get(INPUT_FOLDER_KEY));
        } else {
            inputFolder = workDir;
        }
        // The default value of outputFolder is the work directory so all analysis results are generated in a sub-folder related to this directory
        if(params.containsKey(OUTPUT_FOLDER_KEY)) {
            outputFolder = Paths.get(params.get(OUTPUT_FOLDER_KEY));
        } else {
            outputFolder = workDir;
        }
        if(params.containsKey(PROJECT_NAME)) {
            projectName = params.get(PROJECT_NAME);
        } else {
            // The project name becomes a directory level in getOutputPath, so by default results
            // go to New Project/dv8-analysis-result/... under the output folder.
            projectName = "New Project";
        }
    }

    public boolean containsKey(String key){
        return params.containsKey(key);
    }

    /**
     * Returns null for a key that is not in the map.
     */
    public String get(String key) {
        return params.get(key);
    }

    public String getOrDefault(String key, String defaultValue) {
        return params.getOrDefault(key, defaultValue);
    }

    public boolean isIncludeHistory() {
        return includeHistory;
    }

    public void setIncludeHistory(boolean includeHistory) {
        this.includeHistory = includeHistory;
    }

    public boolean isIncludeMerge() {
        return includeMerge;
    }

    public void setIncludeMerge(boolean includeMerge) {
        this.includeMerge = includeMerge;
    }

    public boolean isIncludeArchRoot() {
        return includeArchRoot;
    }

    public void setIncludeArchRoot(boolean includeArchRoot) {
        this.includeArchRoot = includeArchRoot;
    }

    /**
     * Mode checks read the map on each call, so put("runMetrics", "off") makes isMetricsOn return
     * false from then on.
     */
    public void put(String key, String value) {

        params.put(key, value);
    }

    /**
     * Absolute paths are returned unchanged and ignore inputFolder; with inputFolder /data,
     * deps/dependency.json gives /data/deps/dependency.json.
     */
    public Path getInputPath(Path path) {
        if (path.isAbsolute()) {
            return path;
        }

        return inputFolder.resolve(path);
    }

    /**
     * Relative paths gain two levels, first the output folder and then the project name; absolute
     * paths skip both.
     */
    public Path getOutputPath(Path path) {
        if (path.isAbsolute()) {
            return path;
        }
        return outputFolder.resolve(getProjectName()).resolve(path);
    }

    public boolean isCleanUpStructuralOutput() {
        return isModeOn(CLEAN_UP_MODE_KEY);
    }

    public boolean isMetricsOn() {
        return isModeOn(METRICS_MODE_KEY);
    }

    public boolean isArchissueOn() {
        return isModeOn(ARCHISSUE_MODE_KEY);
    }

    public boolean isArchrootOn() {
        return isModeOn(ARCHROOT_MODE_KEY);
    }

    public boolean isHotspotOn() {
        return isModeOn(HOTSPOT_MODE_KEY);
    }

    public boolean isReportDocOn() {
        return isModeOn(REPORT_DOC_MODE_KEY);
    }

    /**
     * Unlike the other switches, a missing runCompress key gives false here, because containsKey
     * fails before isModeOn, whose default would be true; compression runs only with an explicit
     * on.
     */
    public boolean isCompressOn() {
        if(params.containsKey(COMPRESS_MODE_KEY) &&
                isModeOn(COMPRESS_MODE_KEY)) return true;
        return false;
    }

    public boolean isClusteringOn() {
        return isModeOn(CLUSTERING_MODE_KEY);
    }
    /**
     * Recursive clustering, like clustering itself, counts as on when its key is absent.
     */
    public boolean isClusteringRecursiveOn() {
        return isModeOn(CLUSTERING_RECURSIVE_KEY);
    }

    public boolean isFileStatOn() {
        return isModeOn(FILE_STAT_MODE_KEY);
    }

    /**
     * A missing key counts as on, and a present key is on only if its value equals on in any case.
     * So runMetrics absent gives true and runMetrics=On gives true, while runMetrics=true or
     * runMetrics=off gives false.
     */
    private boolean isModeOn(String modeKey) {
        if(!params.containsKey(modeKey) || MODE_ON.equalsIgnoreCase(params.get(modeKey))) {
            return true;
        }

        return false;
    }

    public boolean isIncludeChangeCostList() {
        return includeChangeCostList;
    }

    public void setIncludeChangeCostList(boolean includeChangeCostList) {
        this.includeChangeCostList = includeChangeCostList;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * Returns the live map, so changes made through it affect this object.
     */
    public Map<String, String> getParams() {
        return params;
    }
}

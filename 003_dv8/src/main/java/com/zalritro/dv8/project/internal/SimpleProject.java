/*
 * Plain data record for one project: its identity, timestamps, source location and language,
 * revision window, and the file paths of analysis outputs, all kept as strings or string maps.
 * Jackson maps each annotated field to a JSON property of the same name, and
 * SimpleProjectFileService reads and writes whole instances this way. Getters and setters only
 * read and assign fields, with no validation or copying, so any field may be null. Unknown JSON
 * properties are skipped on load, so files carrying extra keys still parse.
 */
package com.zalritro.dv8.project.internal;

import com.zalritro.dv8.project.Project;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

/**
 * Without ignoreUnknown, a project file containing any property not declared here would make load
 * fail with FILE_READ_ERROR.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleProject implements Project {

    @JsonProperty("id")
    protected String id;
    @JsonProperty("name")
    protected String name;
    @JsonProperty("version")
    protected String version;
    @JsonProperty("description")
    protected String description;
    /**
     * Timestamps are stored as text and never parsed; the name-only constructor fills both in ISO
     * offset date-time form, and nothing in this class changes updatedAt when other fields change.
     */
    @JsonProperty("createdAt")
    protected String createdAt;
    @JsonProperty("updatedAt")
    protected String updatedAt;
    @JsonProperty("sourceType")
    protected String sourceType;
    @JsonProperty("sourcePath")
    protected String sourcePath;
    @JsonProperty("language")
    protected String language;
    @JsonProperty("revisionPath")
    protected String revisionPath;
    /**
     * Revision start and stop times are free-form strings, and no format or ordering between them
     * is checked here.
     */
    @JsonProperty("revisionStartTime")
    protected String revisionStartTime;
    @JsonProperty("revisionStopTime")
    protected String revisionStopTime;
    /**
     * Each path field holds its path as text, not as a Path, so resolving it against a directory
     * is left to callers.
     */
    @JsonProperty("changeCostPath")
    protected String changeCostPath;
    /**
     * Both maps are null until set or loaded, and the getters return the stored map itself, so
     * edits made through a returned map change this project.
     */
    @JsonProperty("matrices")
    protected Map<String, String> matrices;
    @JsonProperty("clusterings")
    protected Map<String, String> clusterings;
    @JsonProperty("antiPatternInstancesPath")
    protected String antiPatternInstancesPath;
    @JsonProperty("antiPatternCostsPath")
    protected String antiPatternCostsPath;
    @JsonProperty("archRootSpacesPath")
    protected String archRootSpacesPath;
    @JsonProperty("archRootRoiPath")
    protected String archRootRoiPath;
    @JsonProperty("hotspotPath")
    protected String hotspotPath;
    @JsonProperty("activeHotspotPath")
    protected String activeHotspotPath;
    @JsonProperty("seedHotspotPath")
    protected String seedHotspotPath;
    @JsonProperty("fileMeasureReportPath")
    protected String fileMeasureReportPath;
    @JsonProperty("analysisSummaryPath")
    protected String analysisSummaryPath;
    /* Architecture report parameters. */
    protected Map<String, String> archReportParams;

    /**
     * Used by Jackson when loading; it leaves every field null, so the id and timestamps come only
     * from the JSON.
     */
    public SimpleProject() { }

    /**
     * Takes the id as given and sets no timestamps, unlike the name-only constructor.
     */
    public SimpleProject(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public SimpleProject(String name) {
        // A random version 4 UUID string gives each new project a fresh id of 36 characters in the
        // 8-4-4-4-12 hex form.
        this.id = UUID.randomUUID().toString();
        this.name = name;

        // A single now() call feeds both timestamps, so createdAt and updatedAt start out exactly
        // equal; ISO_OFFSET_DATE_TIME keeps the zone offset in the text.
        OffsetDateTime currentDateTime = OffsetDateTime.now();
        String currentTimeStr = currentDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        this.createdAt = currentTimeStr;
        this.updatedAt = currentTimeStr;
    }

    /**
     * @return the id
     */
    @Override
    public String getId() {
        return this.id;
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Package-private, unlike the other setters, so code outside this package cannot set the
     * description through this class; Jackson still fills it on load from the annotated field.
     */
    void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getCreatedAt() {
        return createdAt;
    }

    @Override
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String getSourceType() {
        return sourceType;
    }

    @Override
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String getRevisionPath() {
        return revisionPath;
    }

    @Override
    public void setRevisionPath(String revisionPath) {
        this.revisionPath = revisionPath;
    }

    @Override
    public String getRevisionStartTime() {
        return revisionStartTime;
    }

    @Override
    public void setRevisionStartTime(String revisionStartTime) {
        this.revisionStartTime = revisionStartTime;
    }

    @Override
    public String getRevisionStopTime() {
        return revisionStopTime;
    }

    @Override
    public void setRevisionStopTime(String revisionStopTime) {
        this.revisionStopTime = revisionStopTime;
    }

    @Override
    public String getChangeCostPath() {
        return changeCostPath;
    }

    @Override
    public void setChangeCostPath(String changeCostPath) {
        this.changeCostPath = changeCostPath;
    }

    @Override
    public Map<String, String> getMatrices() {
        return matrices;
    }

    @Override
    public void setMatrices(Map<String, String> matrices) {
        this.matrices = matrices;
    }

    @Override
    public Map<String, String> getClusterings() {
        return clusterings;
    }

    @Override
    public void setClusterings(Map<String, String> clusterings) {
        this.clusterings = clusterings;
    }

    @Override
    public String getAntiPatternInstancesPath() {
        return antiPatternInstancesPath;
    }

    @Override
    public void setAntiPatternInstancesPath(String antiPatternInstancesPath) {
        this.antiPatternInstancesPath = antiPatternInstancesPath;
    }

    @Override
    public String getAntiPatternCostsPath() {
        return antiPatternCostsPath;
    }

    @Override
    public void setAntiPatternCostsPath(String antiPatternCostsPath) {
        this.antiPatternCostsPath = antiPatternCostsPath;
    }

    @Override
    public String getArchRootSpacesPath() {
        return archRootSpacesPath;
    }

    @Override
    public void setArchRootSpacesPath(String archRootSpacesPath) {
        this.archRootSpacesPath = archRootSpacesPath;
    }

    @Override
    public String getArchRootRoiPath() {
        return archRootRoiPath;
    }

    @Override
    public void setArchRootRoiPath(String archRootRoiPath) {
        this.archRootRoiPath = archRootRoiPath;
    }

    @Override
    public String getHotspotPath() {
        return hotspotPath;
    }

    @Override
    public void setHotspotPath(String hotspotPath) {
        this.hotspotPath = hotspotPath;
    }

    @Override
    public String getActiveHotspotPath() {
        return activeHotspotPath;
    }

    @Override
    public void setActiveHotspotPath(String activeHotspotPath) {
        this.activeHotspotPath = activeHotspotPath;
    }

    @Override
    public String getSeedHotspotPath() {
        return seedHotspotPath;
    }

    @Override
    public void setSeedHotspotPath(String seedHotspotPath) {
        this.seedHotspotPath = seedHotspotPath;
    }

    @Override
    public String getFileMeasureReportPath() {
        return fileMeasureReportPath;
    }

    @Override
    public void setFileMeasureReportPath(String fileMeasureReportPath) {
        this.fileMeasureReportPath = fileMeasureReportPath;
    }

    @Override
    public String getAnalysisSummaryPath() {
        return analysisSummaryPath;
    }

    @Override
    public void setAnalysisSummaryPath(String analysisSummaryPath) {
        this.analysisSummaryPath = analysisSummaryPath;
    }

    /**
     * Unlike the other fields, archReportParams has no JsonProperty annotation; with the default
     * ObjectMapper it is still written and read under that name through this public getter and
     * setter.
     */
    public Map<String, String> getArchReportParams() {
        return archReportParams;
    }

    public void setArchReportParams(Map<String, String> archReportParams) {
        this.archReportParams = archReportParams;
    }

    @Override
    public String toString() {
        // Reports only sourcePath, so a project whose source path is src prints as sourcePath =
        // src and no other field appears.
        return "sourcePath = " + this.sourcePath;
    }
}

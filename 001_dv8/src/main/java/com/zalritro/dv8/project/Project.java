package com.zalritro.dv8.project;

import com.zalritro.dv8.util.Named;

import java.util.Map;

/**
 * project interface. to get the information easily.
 */
public interface Project extends Named {

    /**
     * get project id.
     *
     * @return the id
     */
    String getId();

    /**
     * get project name.
     *
     * @return the name
     */
    @Override
    String getName();

    /**
     * get project version.
     *
     * @return the version
     */
    String getVersion();

    /**
     * get description.
     *
     * @return the description
     */
    String getDescription();

    /**
     * get all relative matrices.
     *
     * @return matrices
     */
    Map<String, String> getMatrices();

    /**
     * the change cost context file path.
     *
     * @return change cost context file path
     */
    String getChangeCostPath();

    String getCreatedAt();

    void setCreatedAt(String createdAt);

    String getUpdatedAt();

    void setUpdatedAt(String updatedAt);

    String getSourceType();

    void setSourceType(String sourceType);

    String getLanguage();

    void setLanguage(String language);

    String getRevisionPath();

    void setRevisionPath(String revisionPath);

    String getRevisionStartTime();

    void setRevisionStartTime(String revisionStartTime);

    String getRevisionStopTime();

    void setRevisionStopTime(String revisionStopTime);

    void setChangeCostPath(String changeCostPath);

    void setMatrices(Map<String, String> matrices);

    Map<String, String> getClusterings();

    void setClusterings(Map<String, String> clusterings);

    String getAntiPatternInstancesPath();

    void setAntiPatternInstancesPath(String antiPatternInstancesPath);

    String getAntiPatternCostsPath();

    void setAntiPatternCostsPath(String antiPatternCostsPath);

    String getArchRootSpacesPath();

    void setArchRootSpacesPath(String archRootSpacesPath);

    String getArchRootRoiPath();

    void setArchRootRoiPath(String archRootRoiPath);

    String getHotspotPath();

    void setHotspotPath(String hotspotPath);

    String getActiveHotspotPath();

    void setActiveHotspotPath(String activeHotspotPath);

    String getSeedHotspotPath();

    void setSeedHotspotPath(String seedHotspotPath);

    String getFileMeasureReportPath();

    void setFileMeasureReportPath(String fileMeasureReportPath);

    String getAnalysisSummaryPath();

    void setAnalysisSummaryPath(String analysisSummaryPath);
}

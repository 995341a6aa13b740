/*
 * Typed key/value metadata for one architecture-issue instance. The constructor tags the
 * collection as an arch issue, and paired put/get methods store and read the issue type and the
 * names of the merged, structure and history matrices and of the clustering saved beside the
 * instance. Each getter reads its value back as a String from the inherited metadata map.
 */
package com.zalritro.dv8.archissue.service;

import com.zalritro.dv8.archissue.service.model.ArchIssueType;
import com.zalritro.dv8.project.metadata.AbstractMetadataCollection;

public class ArchIssueInstanceMetaData extends AbstractMetadataCollection {
	public static final String TYPE_KEY = "type";
	public static final String TYPE_VALUE = "archIssue";

	public static final String MERGED_MATRIX_NAME = "mergedMatrixName";
	public static final String STRUCTURE_MATRIX_NAME = "structureMatrixName";
	public static final String HISTORY_MATRIX_NAME = "historyMatrixName";
	public static final String CLUSTERING_NAME = "clusteringName";

	public static final String ISSUE_TYPE = "issueType";

	/**
	 * Appended to the instance name to form the metadata file name when ArchIssueService writes in
	 * dsm format.
	 */
	public static final String ISSUE_FILE_EXTENSION = ".dv8-issue";

	public ArchIssueInstanceMetaData() {
		super();
		// Every instance carries this type entry from construction, before any other key is put.
		putMetadata(TYPE_KEY, TYPE_VALUE);
	}

	public void putIssueType(ArchIssueType type) {
		// Stores the type's string form, so getIssueType returns that string rather than the enum.
		putMetadata(ISSUE_TYPE, type.getIssueType());
	}

	public void putStructureMatrixName(String matrixName) {
		putMetadata(STRUCTURE_MATRIX_NAME, matrixName);
	}

	public void putClusteringName(String clusteringName) {
		putMetadata(CLUSTERING_NAME, clusteringName);
	}

	public String getIssueType() {
		return getMetadata(ISSUE_TYPE, String.class);
	}

	public String getStructureMatrixName() {
		return getMetadata(STRUCTURE_MATRIX_NAME, String.class);
	}

	public String getHistoryMatrixName() {
		return getMetadata(HISTORY_MATRIX_NAME, String.class);
	}

	public String getClusteringName() {
		return getMetadata(CLUSTERING_NAME, String.class);
	}

	public void putHistoryMatrixName(String matrixName) {
		putMetadata(HISTORY_MATRIX_NAME, matrixName);
	}

	public void putMergedMatrixName(String matrixName) {
		putMetadata(MERGED_MATRIX_NAME, matrixName);
	}

	public String getMergedMatrixName() {
		return getMetadata(MERGED_MATRIX_NAME, String.class);
	}
}

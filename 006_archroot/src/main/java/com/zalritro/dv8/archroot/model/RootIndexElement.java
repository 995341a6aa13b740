/*
 * Holds one root picked by RootCoverService: its leading file, matrix variables, matrix, and the
 * ratios written out by RootCoverFileService.
 */
package com.zalritro.dv8.archroot.model;

import com.zalritro.dv8.matrix.DependencyMatrix;

import java.util.Set;

public class RootIndexElement {
	private String leadingFile;
	private Set<String> items;
	private DependencyMatrix<String> matrix;
	/**
	 * Items hit in the original targets divided by the target count.
	 */
	private double targetSpaceCoverage;
	/**
	 * Items hit in the original targets divided by this root's item count.
	 */
	private double percentageInTargetSpace;
	/**
	 * Coverage reached by this root together with all earlier ones.
	 */
	private double accumCoverUpTo;
	
	public String getLeadingFile() {
		return leadingFile;
	}
	public void setLeadingFile(String leadingFile) {
		this.leadingFile = leadingFile;
	}
	public double getTargetSpaceCoverage() {
		return targetSpaceCoverage;
	}
	public void setTargetSpaceCoverage(double targetSpaceCoverage) {
		this.targetSpaceCoverage = targetSpaceCoverage;
	}
	public double getPercentageInTargetSpace() {
		return percentageInTargetSpace;
	}
	public void setPercentageInTargetSpace(double percentageInTargetSpace) {
		this.percentageInTargetSpace = percentageInTargetSpace;
	}
	public double getAccumCoverUpTo() {
		return accumCoverUpTo;
	}
	public void setAccumCoverUpTo(double coverUpTo) {
		this.accumCoverUpTo = coverUpTo;
	}
	/**
	 * Returns 0 when items is unset, as for elements read by RootCoverFileService.load.
	 */
	public int getSize() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}
	public Set<String> getItems() {
		return items;
	}
	public void setItems(Set<String> items) {
		this.items = items;
	}
	public DependencyMatrix<String> getMatrix() {
		return matrix;
	}
	public void setMatrix(DependencyMatrix<String> matrix) {
		this.matrix = matrix;
	}
}

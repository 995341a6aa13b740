/*
 * Writes an issue's CSV report. printHeader gives the column line, and printBody gives one line
 * per instance. The default columns are the instance name and the size of that instance's matrix.
 */
package com.zalritro.dv8.archissue.service.printer;

import com.zalritro.dv8.archissue.service.model.ArchIssue;
import com.zalritro.dv8.matrix.DependencyMatrix;

public interface AbstractPrinter {

	public default String printHeader() {
		return "Id,FileCount\n";
	}

	/**
	 * The instanceName must be a key of getMatrices(); otherwise matrix is null and getSize throws
	 * NullPointerException.
	 */
	public default String printBody(String instanceName, ArchIssue archIssue) {
		StringBuilder sb = new StringBuilder();
		DependencyMatrix<String> matrix = archIssue.getMatrices().get(instanceName);
		sb.append(instanceName + ",");
		sb.append(matrix.getSize());
		sb.append("\n");
		return sb.toString();
	}

}

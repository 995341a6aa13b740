/*
 * Adds three columns to the default report: fan-in, fan-out and the variable at the crossing's
 * center.
 */
package com.zalritro.dv8.archissue.service.printer;

import com.zalritro.dv8.archissue.service.model.ArchIssue;
import com.zalritro.dv8.matrix.DependencyMatrix;

import java.util.List;

public class CrossingPrinter implements AbstractPrinter {

	@Override
	public String printHeader() {
        return "Id,FileCount,Fan-in,Fan-out,CrossingCenter\n";
    }

	@Override
	public String printBody(String instanceName, ArchIssue archIssue) {
		StringBuilder body = new StringBuilder();

		DependencyMatrix<String> matrix = archIssue.getMatrices().get(instanceName);

		body.append(instanceName + ",");
		body.append(matrix.getSize() + ",");

		List<List<String>> details = archIssue.getDetailedInstances().get(instanceName);

		// The center index equals the length of the first detail list. If that list holds 3
		// entries, the center is variable index 3, the fourth variable.
		int centerIndex = details.get(0).size();

		int fanOut = getFanOut(matrix, centerIndex);
		int fanIn = getFanIn(matrix, centerIndex);

		body.append(fanIn + ",");
		body.append(fanOut + ",");
		body.append(matrix.getVariable(centerIndex));
		body.append("\n");
		return body.toString();
    }

	/**
	 * Scans the center's column over all rows and counts cells holding more than one element. A
	 * center of 2 counts each row i whose get(i, 2) has two or more entries.
	 */
	public int getFanIn(DependencyMatrix<String> matrix, int centerIndex) {
		int counter = 0;
		for (int i = 0; i < matrix.getSize(); ++i) {
			if (matrix.get(i, centerIndex).size() > 1) {
				counter++;
			}
		}
		return counter;
    }

	/**
	 * This is the mirror of getFanIn: it scans the center's row across all columns instead.
	 */
	public int getFanOut(DependencyMatrix<String> matrix, int centerIndex) {
		int counter = 0;
		for (int i = 0; i < matrix.getSize(); ++i) {
			if (matrix.get(centerIndex, i).size() > 1) {
				counter++;
			}
		}
		return counter;
	}
}

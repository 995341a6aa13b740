/*
 * Adds a third column to the default report: the variable at index 0 of each instance's matrix.
 */
package com.zalritro.dv8.archissue.service.printer;

import com.zalritro.dv8.archissue.service.model.ArchIssue;
import com.zalritro.dv8.matrix.DependencyMatrix;

public class UnstableInterfacePrinter implements AbstractPrinter {

	@Override
	public String printHeader() {
        return "Id,FileCount,UnstableInterface\n";
    }

	@Override
	public String printBody(String instanceName, ArchIssue archIssue) {
		StringBuilder body = new StringBuilder();
		DependencyMatrix<String> matrix = archIssue.getMatrices().get(instanceName);
		body.append(instanceName + ",");
		body.append(matrix.getSize());
		// An empty matrix has no variable 0, so this row needs at least one variable.
		body.append("," + matrix.getVariable(0) + "\n");
		return body.toString();
    }

}

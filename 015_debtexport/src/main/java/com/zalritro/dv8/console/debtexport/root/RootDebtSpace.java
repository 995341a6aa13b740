/*
 * Holds one root's index, name, sizes and defect/change measures for the debt export. The
 * protected measure fields are read directly by RootDebtExcel.populateData in the same package,
 * and toString renders them as one comma-separated line.
 */
package com.zalritro.dv8.console.debtexport.root;

public class RootDebtSpace {
	private final String rootIndex;
	private final String name;
	// use negative value to detect if they are not set
	protected double DRSpaceSize = -1d;
	protected double normSize = -1d;
	protected double currentDefects = -1d;
	protected double normDefects = -1d;
	protected double totLocDefect = -1d;
	protected double normLocDefect = -1d;
	protected double currentChanges = -1d;
	protected double normChanges = -1d;
	protected double totLocChanged = -1d;
	protected double normLocChanged = -1d;

	public RootDebtSpace(String rootIndex, String name) {
		this.rootIndex = rootIndex;
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getRootIndex() {
		return rootIndex;
	}

	@Override
	public String toString() {
		// Index, name and both sizes are always written, but each measure appears with its own
		// leading comma only when it is zero or more, e.g. "3,core,12.0,1.5,4.0,0.5" when only the
		// two defect values are set.
		return new StringBuilder().append(rootIndex).append(",").append(name).append(",").append(DRSpaceSize)
				.append(",").append(normSize).append(check(currentDefects)).append(check(normDefects))
				.append(check(totLocDefect)).append(check(normLocDefect)).append(check(currentChanges))
				.append(check(normChanges)).append(check(totLocChanged)).append(check(normLocChanged)).toString();
	}

	private String check(double value) {
		return value >= 0d ? new StringBuilder(",").append(value).toString() : "";
	}
}

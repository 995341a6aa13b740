package com.zalritro.dv8.console.debtexport.issue;

public class ArchIssueCostSpace {

	private final String name;

	/**
	 * -1 marks a measure that was not computed.
	 */
	protected double size = -1;
	protected double currentDefects = -1;
	protected double totLocDefect = -1;
	protected double currentChanges = -1;
	protected double totLocChanged = -1;
	protected double bugCover = -1; // recall of files at or above the bug threshold
	
	protected double bugginess = -1; // precision of files at or above the bug threshold
	
	protected double changeCover = -1;
	protected double changginess = -1; 
	
	public ArchIssueCostSpace(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + "," + size + check(currentDefects) + check(totLocDefect)
				+ check(currentChanges) + check(totLocChanged) + check(bugCover)
				+ check(bugginess) + check(changeCover) + check(changginess);
	}
	
	/**
	 * Negative values, measures that were not computed and have no column, are left out. NaN, an
	 * undefined ratio, is written as an empty field, so later values keep their columns.
	 */
	private String check(double value) {
		return value >= 0 ? "," + value : Double.isNaN(value) ? "," : "";
	}

	public double getSize() {
		return size;
	}

}

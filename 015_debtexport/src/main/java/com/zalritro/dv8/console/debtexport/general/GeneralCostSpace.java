/*
 * Holds one space's name, file count and measure results; every numeric field starts at -1,
 * meaning not computed, and the calculator in this package fills in the ones it can.
 */
package com.zalritro.dv8.console.debtexport.general;

public class GeneralCostSpace {
    private final String name;
    protected double size = -1;
    protected double currentDefects = -1;
    protected double totLocDefect = -1;
    protected double currentChanges = -1;
    protected double totLocChanged = -1;

    protected double bugCover = -1;
    protected double bugginess = -1;
    protected double changeCover = -1;
    protected double changginess = -1;

    public GeneralCostSpace(String name) {
        this.name = name;
    }

    public String getName(){
        return this.name;
    }

    @Override
    public String toString() {
        return name + "," + size + check(currentDefects) + check(totLocDefect) +
                check(currentChanges) + check(totLocChanged) + check(bugCover) + check(bugginess) +
                check(changeCover) + check(changginess);
    }

    /**
     * Drops negative values along with their comma, so an unfilled measure shifts later fields
     * left: size 3 with only 5 defects gives name,3.0,5.0.
     */
    private String check(double value) {
        return value >= 0 ? "," + value : "";
    }

	public double getSize() {
		return size;
	}
    
    
}

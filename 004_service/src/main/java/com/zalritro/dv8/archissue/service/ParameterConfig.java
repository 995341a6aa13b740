/*
 * A plain settings holder that a detector reads when its process method is called. It carries the
 * dependency matrix to analyse, two clusterings, co-change and impact thresholds, crossing fan-in
 * and fan-out sizes, dependency-type sets, two flags and an output format string. Each field
 * starts at a default and changes only through its own setter, with no validation and nothing
 * derived between fields. The matrix starts as null, so it must be set before the object reaches a
 * detector. One instance can feed several detectors. The crossing detector reads the matrix, the
 * crossing co-change threshold and both crossing sizes; the clique detector reads the matrix and
 * the clique type set.
 */
package com.zalritro.dv8.archissue.service;

import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.matrix.DependencyMatrix;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ParameterConfig
{
    // default parameter values
    private static final int DEFAULT_COCHANGE = 2;
    /**
     * These constants only seed the fields below, so a setter changes one instance's value without
     * affecting the constants or other instances.
     */
    private static final int DEFAULT_HISTORY_IMPACT = 10;
    private static final double DEFAULT_STRUCT_IMPACT = 0.01;
    /**
     * One default seeds both crossingFanIn and crossingFanOut, so a crossing by default needs at
     * least 4 qualifying dependents and at least 4 qualifying dependees of one element, because
     * CrossingDetector compares set sizes with >=.
     */
    private static final int DEFAULT_CROSSINGSIZE = 4;

    /**
     * Starts null, and the detectors call getVariables and getAllDependencies on it without a
     * check, so it must be set first.
     */
    private DependencyMatrix<String> dependencyMatrix;

    private Clustering drhier;
    private Clustering namespace;
    /**
     * All three co-change thresholds start from DEFAULT_COCHANGE, which is 2, and can be set apart
     * only through their own setters; CrossingDetector reads only crsCochangeThreshold.
     */
    private int uifCochangeThreshold = DEFAULT_COCHANGE; // for unstable interface
    private int crsCochangeThreshold = DEFAULT_COCHANGE; // for crossing
    private int movCochangeThreshold = DEFAULT_COCHANGE; // for moving
    private int historyImpactThreshold = DEFAULT_HISTORY_IMPACT;
    private double structImpactThreshold = DEFAULT_STRUCT_IMPACT;

    private int crossingFanIn = DEFAULT_CROSSINGSIZE;
    private int crossingFanOut = DEFAULT_CROSSINGSIZE;

    // clique customization fields
    private Set<String> cliqueFilteredDepends = new HashSet<String>(
            Arrays.asList("call", "use"));

    // inheritance customization fields
    private Set<String> inheritanceDepends = new HashSet<String>(
            Arrays.asList("extend", "implement", "public", "private",
                    "virtual public"));
    /**
     * These sets are ordinary mutable HashSets. The getters return the same instance and the
     * setters store the caller's reference as given, so adding to a returned set, or to a set that
     * was passed in, changes what every later reader of this config sees.
     */
    private Set<String> inheritanceFilteredDepends = new HashSet<String>(
            Arrays.asList("call", "use"));
    private boolean cliqueUseAllTypesFilteredDepends = false;

    private boolean inheritanceUseAllFilteredDepends = false;
    /**
     * Defaults to "dsm"; the setter accepts any string, including null, without checking it.
     */
    private String outputFormat="dsm";
    /**
     * @return the dependencyMatrix
     */
    public DependencyMatrix<String> getDependencyMatrix()
    {
        return dependencyMatrix;
    }

    /**
     * @param dependencyMatrix the dependencyMatrix to set
     */
    public void setDependencyMatrix(DependencyMatrix<String> dependencyMatrix)
    {
        this.dependencyMatrix = dependencyMatrix;
    }

    /**
     * @return the drhier
     */
    public Clustering getDrhier()
    {
        return drhier;
    }

    /**
     * @param drhier the drhier to set
     */
    public void setDrhier(Clustering drhier)
    {
        this.drhier = drhier;
    }

    /**
     * @return the namespace
     */
    public Clustering getNamespace()
    {
        return namespace;
    }

    /**
     * @param namespace the namespace to set
     */
    public void setNamespace(Clustering namespace)
    {
        this.namespace = namespace;
    }

    /**
     * @return the uifCochangeThreshold
     */
    public int getUifCochangeThreshold()
    {
        return uifCochangeThreshold;
    }

    /**
     * @param uifCochangeThreshold the uifCochangeThreshold to set
     */
    public void setUifCochangeThreshold(int uifCochangeThreshold)
    {
        this.uifCochangeThreshold = uifCochangeThreshold;
    }

    /**
     * @return the crsCochangeThreshold
     */
    public int getCrsCochangeThreshold()
    {
        return crsCochangeThreshold;
    }

    /**
     * @param crsCochangeThreshold the crsCochangeThreshold to set
     */
    public void setCrsCochangeThreshold(int crsCochangeThreshold)
    {
        this.crsCochangeThreshold = crsCochangeThreshold;
    }

    /**
     * @return the movCochangeThreshold
     */
    public int getMovCochangeThreshold()
    {
        return movCochangeThreshold;
    }

    /**
     * @param movCochangeThreshold the movCochangeThreshold to set
     */
    public void setMovCochangeThreshold(int movCochangeThreshold)
    {
        this.movCochangeThreshold = movCochangeThreshold;
    }

    /**
     * @return the historyImpactThreshold
     */
    public int getHistoryImpactThreshold()
    {
        return historyImpactThreshold;
    }

    /**
     * @param historyImpactThreshold the historyImpactThreshold to set
     */
    public void setHistoryImpactThreshold(int historyImpactThreshold)
    {
        this.historyImpactThreshold = historyImpactThreshold;
    }

    /**
     * @return the structImpactThreshold
     */
    public double getStructImpactThreshold()
    {
        return structImpactThreshold;
    }

    /**
     * @param structImpactThreshold the structImpactThreshold to set
     */
    public void setStructImpactThreshold(double structImpactThreshold)
    {
        this.structImpactThreshold = structImpactThreshold;
    }

    /**
     * @return the crossingFanIn
     */
    public int getCrossingFanIn()
    {
        return crossingFanIn;
    }

    /**
     * @param crossingFanIn the crossingFanIn to set
     */
    public void setCrossingFanIn(int crossingFanIn)
    {
        // No range check is made. Candidate targets only exist once they have at least one
        // qualifying dependent, and the test is size >= crossingFanIn, so any value of 1 or less
        // lets every such target through.
        this.crossingFanIn = crossingFanIn;
    }

    @Override
    public String toString()
    {
        // Joins the thresholds with commas in an order that differs from the field order: struct
        // impact comes before history impact, then fan-in and fan-out. With defaults this gives
        // "2, 2, 2, 0.01, 10, 4, 4". Clusterings, type sets, flags and output format are left out.
        return uifCochangeThreshold
                + ", " + crsCochangeThreshold + ", " + movCochangeThreshold
                + ", " + structImpactThreshold + ", " + historyImpactThreshold
                + ", " + crossingFanIn + ", " + crossingFanOut;
    }

    public void setCliqueFilteredDepends(
                                         Set<String> cliqueFilteredDepends)
    {
        this.cliqueFilteredDepends = cliqueFilteredDepends;
    }

    public Set<String> getCliqueFilteredDepends()
    {
        // CliqueDetector reads this set on every process call, so changing it between calls
        // changes which matrix cells become graph edges.
        return cliqueFilteredDepends;
    }

    public Set<String> getInheritanceDepends()
    {
        return inheritanceDepends;
    }

    public void setInheritanceDepends(
                                      Set<String> inheritanceDepends)
    {
        this.inheritanceDepends = inheritanceDepends;
    }

    public void setInheritanceFilteredDepends(
                                              Set<String> inheritanceFilteredDepends)
    {
        this.inheritanceFilteredDepends = inheritanceFilteredDepends;
    }

    public Set<String> getInheritanceFilteredDepends()
    {
        return inheritanceFilteredDepends;
    }

    public boolean isCliqueUseAllTypesFilteredDepends()
    {
        return cliqueUseAllTypesFilteredDepends;
    }

    public void setCliqueUseAllTypesFilteredDepends(boolean cliqueUseAllTypesFilteredDepends)
    {
        this.cliqueUseAllTypesFilteredDepends = cliqueUseAllTypesFilteredDepends;
    }

    public void setInheritanceUseAllFilteredDepends(boolean inheritanceUseAllFilteredDepends)
    {
        this.inheritanceUseAllFilteredDepends = inheritanceUseAllFilteredDepends;
    }

    public boolean isInheritanceUseAllFilteredDepends()
    {
        return inheritanceUseAllFilteredDepends;
    }

    public void setCrossingFanOut(int crossingFanOut)
    {
        // Also unchecked. The fan-out test counts the qualifying dependees of each target that
        // passed the fan-in test, so with the default 4 a centre needs four such targets.
        this.crossingFanOut = crossingFanOut;
    }

    public int getCrossingFanOut()
    {
        return crossingFanOut;
    }

    public String getOutputFormat()
    {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat)
    {
        this.outputFormat = outputFormat;
    }
}

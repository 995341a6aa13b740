package com.zalritro.dv8.matrix.traversal;

/**
 * TraversalVisitResult enum.
 */
public enum TraversalVisitResult {

    /**
     * continue to next.
     */
    CONTINUE,

    /**
     * skip neighbors and continue.
     */
    SKIP_NEIGHBORS,

    /**
     * terminate and stop traversal.
     */
    TERMINATE

}

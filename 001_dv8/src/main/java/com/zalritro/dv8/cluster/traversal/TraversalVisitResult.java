/*
 * Results a traversal callback returns to continue, skip or stop the walk.
 */
package com.zalritro.dv8.cluster.traversal;

public enum TraversalVisitResult {
    CONTINUE,
    SKIP_SIBLINGS,
    SKIP_CHILDREN,
    TERMINATE,
}

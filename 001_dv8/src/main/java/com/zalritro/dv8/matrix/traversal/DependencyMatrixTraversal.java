package com.zalritro.dv8.matrix.traversal;

import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.FilteredBidiDependencyMatrix;
import com.zalritro.dv8.util.Location;
import com.zalritro.dv8.util.TIntRangeIterator;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Collection;
import java.util.function.IntFunction;

/**
 * DependencyMatrixTraversal uses DFS to traverse the matrix.
 *
 * @param <V> the variable type
 */
public final class DependencyMatrixTraversal<V> {

    /**
     * unopen status.
     */
    public static final int UNOPENED = 0;
    /**
     * opened(started) status.
     */
    public static final int OPENED = 1;
    /**
     * closed(ended) status.
     */
    public static final int CLOSED = 2;

    private final DependencyMatrix<V> matrix;

    //  <Index, <unopen, open, close>>
    private final TIntIntMap status;
    private final IntFunction<Collection<Location>> neighborSelector;

    private DependencyMatrixTraversal(DependencyMatrix<V> matrix,
            IntFunction<Collection<Location>> neighborSelector) {
        super();
        this.matrix = matrix;
        // A missing key reads as Trove's default 0, which equals UNOPENED, so indices start
        // unopened without being stored. Status is never reset, so one instance enters each index
        // at most once over its lifetime.
        this.status = new TIntIntHashMap(matrix.getSize());
        this.neighborSelector = neighborSelector;
    }

    /**
     * traverse for the matrix.
     *
     * @param <V>    variable type
     * @param matrix the matrix
     * @return the traversal
     */
    public static <V> DependencyMatrixTraversal<V> of(DependencyMatrix<V> matrix) {
        // Each returned Location's column is taken as the next index to visit.
        return new DependencyMatrixTraversal<>(matrix, index -> matrix.get(index));
    }

    /**
     * reverse traverse for the matrix, following incoming dependencies.
     *
     * @param <V>    variable type
     * @param matrix the matrix
     * @return the traversal
     */
    public static <V> DependencyMatrixTraversal<V> ofReverse(BidiDependencyMatrix<V> matrix) {
        return new DependencyMatrixTraversal<>(matrix, index -> matrix.getIncoming(index));
    }

    /**
     * get status of a variable.
     *
     * @param index the variable index
     * @return the status
     */
    public int getStatus(int index) {
        return status.get(index);
    }

    /**
     * whether is unopen.
     *
     * @param index the variable index
     * @return true if unopened
     */
    public boolean isUnopen(int index) {
        return getStatus(index) == UNOPENED;
    }

    /**
     * whether is opened(started).
     *
     * @param index the variable index
     * @return true if opened
     */
    public boolean isOpen(int index) {
        return getStatus(index) == OPENED;
    }

    /**
     * whether is closed(ended).
     *
     * @param index the variable index
     * @return true if closed
     */
    public boolean isClosed(int index) {
        return getStatus(index) == CLOSED;
    }

    /**
     * traverse from start index.
     *
     * @param startIndex the variable index
     * @param visitor    the visitor
     */
    public void traverse(int startIndex, DependencyMatrixTraversalVisitor<V> visitor) {
        traverseFrom(startIndex, visitor);
    }

    private TraversalVisitResult traverseFrom(int startIndex, DependencyMatrixTraversalVisitor<V> visitor) {
        // Open or closed indices are skipped. This stops cycles: a path back to an open ancestor
        // returns CONTINUE without calling the visitor.
        if (! isUnopen(startIndex)) {
            return TraversalVisitResult.CONTINUE;
        }
        // Marked OPENED before visitEnter so any recursion reaching this index again stops at the
        // check above.
        status.put(startIndex, OPENED);

        V variable = matrix.getVariable(startIndex);
        TraversalVisitResult result = visitor.visitEnter(startIndex, variable);

        // SKIP_NEIGHBORS skips only the neighbors. visitExit is still called below.
        if (result != TraversalVisitResult.TERMINATE
                && result != TraversalVisitResult.SKIP_NEIGHBORS) {

            // Recursion depth grows with the longest chain of unopened neighbors.
            Collection<Location> neighbors = neighborSelector.apply(startIndex);
            for (Location loc : neighbors) {
                result = traverseFrom(loc.getColumn(), visitor);
                // TERMINATE propagates up through every caller, so no ancestor gets visitExit.
                // Each one is still marked CLOSED.
                if (result == TraversalVisitResult.TERMINATE) {
                    break;
                }
            }
        }
        // After the loop, result holds the last neighbor's outcome. Only TERMINATE changes what
        // happens here.
        if (result != TraversalVisitResult.TERMINATE) {
            result = visitor.visitExit(startIndex, variable);
        }
        status.put(startIndex, CLOSED);
        return result;
    }

    /**
     * traverse all nodes.
     *
     * @param visitor the visitor
     */
    public void traverseAll(DependencyMatrixTraversalVisitor<V> visitor) {
        // Every root candidate is collected up front. Indices reached from an earlier root are
        // removed when entered, so they are never started again as roots.
        final TIntSet remaining = new TIntHashSet();
        TIntIterator indexIter = indexIteratorFor(matrix);
        while (indexIter.hasNext()) {
            remaining.add(indexIter.next());
        }

        int nextIndex = -1;
        TraversalVisitResult state = TraversalVisitResult.CONTINUE;
        while (state != TraversalVisitResult.TERMINATE && !remaining.isEmpty()) {
            // Roots are picked in hash-set order, so the visiting order across components is not
            // defined.
            nextIndex = remaining.iterator().next();
            remaining.remove(nextIndex);
            state = traverseFrom(nextIndex, new DependencyMatrixTraversalVisitor<V>() {
                @Override
                public TraversalVisitResult visitEnter(int index, V variable) {
                    // Removal happens on enter, not exit, so the set shrinks as soon as an index
                    // is reached.
                    remaining.remove(index);
                    return visitor.visitEnter(index, variable);
                }

                @Override
                public TraversalVisitResult visitExit(int index, V variable) {
                    return visitor.visitExit(index, variable);
                }
            });
        }
    }

    /**
     * get index iterator.
     *
     * @param <V> variable type
     * @param matrix the matrix
     * @return the index iterator
     */
    public static <V> TIntIterator indexIteratorFor(DependencyMatrix<V> matrix) {
        TIntIterator indexIter;
        // For a filtered matrix, only enabled indices serve as roots. Otherwise every index from 0
        // up to the size is used.
        if (matrix instanceof FilteredBidiDependencyMatrix<?>) {
            @SuppressWarnings("unchecked")
            FilteredBidiDependencyMatrix<V> filteredMatrix = (FilteredBidiDependencyMatrix<V>) matrix;
            indexIter = filteredMatrix.getEnabledVariableIndices().iterator();
        } else {
            indexIter = new TIntRangeIterator(0, matrix.getSize());
        }
        return indexIter;
    }
}

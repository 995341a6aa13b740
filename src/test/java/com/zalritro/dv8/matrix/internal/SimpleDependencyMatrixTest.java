/*
 * Builds a three-variable matrix with two Call dependencies in row 1. It checks the search for the
 * next filled cell, and that copying keeps the type's dependency count.
 */
package com.zalritro.dv8.matrix.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.util.Location;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Row 0 empty, row 1 holds b -> a and b -> c, both of type Call. */
class SimpleDependencyMatrixTest {

    private static SimpleDependencyMatrix<String> matrix() {
        SimpleDependencyMatrixBuilder<String> builder = SimpleDependencyMatrixBuilder.create(3);
        builder.addAllVariables(List.of("a", "b", "c"));
        DependencyType call = new DependencyType(64, "Call");
        builder.addDependencyType(call);
        builder.addDependency(1, 0, call);
        builder.addDependency(1, 2, call);
        return builder.build();
    }

    @Test
    void nextNonEmptyCellFromAnEmptyRowIsTheFirstCellOfTheNextRow() {
        SimpleDependencyMatrix<String> matrix = matrix();
        // Row 0 has no dependencies, so the search from (0,1) moves on to row 1 and stops at its
        // first cell, b -> a.
        assertEquals(List.of(1, 0), rowAndColumn(matrix.nextNonEmptyCell(0, 1)));
        // Cell (1,1) is empty, so the result is (1,2), the next filled cell in that row.
        assertEquals(List.of(1, 2), rowAndColumn(matrix.nextNonEmptyCell(1, 1)));
    }

    @Test
    void copyOfLeavesTheSourceDependencyCountsAlone() {
        DependencyMatrix<String> source = matrix();
        DependencyMatrix<String> copy = SimpleDependencyMatrixBuilder.copyOf(source);
        // Both matrices report two Call dependencies, so building the copy did not add to the
        // source's count.
        assertEquals(2, source.getDependencyTypes().iterator().next().getDependencyCount());
        assertEquals(2, copy.getDependencyTypes().iterator().next().getDependencyCount());
    }

    private static List<Integer> rowAndColumn(Location cell) {
        return List.of(cell.getRow(), cell.getColumn());
    }
}

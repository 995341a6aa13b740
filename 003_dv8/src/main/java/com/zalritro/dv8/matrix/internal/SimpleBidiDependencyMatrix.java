package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.util.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * A DependencyMatrix data structure that stores both a row/column and a column/row view of the same matrix.
 * Since all dependencies that appear in row i also must appear in column j, we can compute
 * the transpose matrix in O(n log n) time (dominated by the sorting of non-zero cells)
 *
 * @param <V> The type of variables to store in the matrix
 */
public class SimpleBidiDependencyMatrix<V> extends SimpleDependencyMatrix<V> implements BidiDependencyMatrix<V> {

    /**
     * Column/row view: row r holds the dependencies whose target is r. It stays null until from()
     * or the copy constructor sets it.
     */
    protected SimpleDependencyMatrix<V> transposed;

    /**
     * Create a new instance of the SimpleBidiDependencyMatrix using a source matrix to populate itself from.
     *
     * @param source The source matrix to create this matrix from.
     */
    public SimpleBidiDependencyMatrix(SimpleBidiDependencyMatrix<V> source) {
        super(source);
        // Both views are built with SimpleDependencyMatrix's copy constructor.
        this.transposed = new SimpleDependencyMatrix<>(source.transposed);
    }

    /**
     * Create a new instance of the SimpleBidiDependencyMatrix setting an initial size.
     *
     * @param size The size of the matrix to use
     */
    SimpleBidiDependencyMatrix(int size) {
        // This leaves transposed unset, so from() must fill it before any incoming query.
        super(size);
    }

    /**
     * Create a new instance of the SimpleBidiDependencyMatrix with the same contents as the provided source
     * matrix, plus a transposed column/row view of it
     *
     * @param source The source matrix to generate this one from
     * @return A new instance of the SimpleBidiDependencyMatrix()
     */
    public static <V> SimpleBidiDependencyMatrix<V> from(SimpleDependencyMatrix<V> source) {

        SimpleBidiDependencyMatrix<V> result = new SimpleBidiDependencyMatrix<>(source.size);
        // These are reference assignments, so the result shares its storage with source rather
        // than holding a copy.
        result.variables = source.variables;
        result.dependencyTypes = source.dependencyTypes;
        result.dependencies = source.dependencies;
        result.rowIndices = source.rowIndices;
        result.columnIndices = source.columnIndices;
        result.columnOffsets = source.columnOffsets;

        List<Location> entries = getNonEmptyCells(source);
        int totalDeps = entries.size();
        SimpleDependencyMatrixBuilder<V> builder = new SimpleDependencyMatrixBuilder<>(source.getSize(), source.getNonEmptyRowCount(), totalDeps, result.variables, result.dependencyTypes);

        // Sorting by column and then row feeds the builder in row-major order of the transposed
        // matrix. For example, cells (0,2), (1,0), (2,2) sort to (1,0), (0,2), (2,2), which become
        // transposed (0,1), (2,0), (2,2).
        entries.sort(Comparator.comparing(Location::getColumn).thenComparing(Comparator.comparing(Location::getRow)));
        for (Location loc : entries) {
            int transposedRow = loc.getColumn();
            int transposedCol = loc.getRow();

            for (Dependency<V> dep : source.get(loc)) {
                // The same Dependency object is stored, so its source and target still point in
                // the original direction.
                builder.addDependency(transposedRow, transposedCol, dep);
            }
        }
        result.transposed = builder.build();

        return result;
    }

    /**
     * Scans in row-major order from (0,0), resuming one step past each hit and wrapping to the
     * next row. For size 3, a hit at (1,2) resumes at (2,0), and a hit at (2,2) ends the scan.
     */
    private static <V> List<Location> getNonEmptyCells(DependencyMatrix<V> source) {

        if (source.getSize() == 0) {
            return Collections.emptyList();
        }

        List<Location> result = new ArrayList<>();
        int row = 0, col = 0;
        Location cell = source.nextNonEmptyCell(0, 0);
        while (cell != null) {
            row = cell.getRow();
            col = cell.getColumn();
            result.add(cell);

            col++;
            if (col >= source.getSize()) {
                col = 0;
                row++;
            }
            if (row >= source.getSize()) {
                cell = null;
            } else {
                cell = source.nextNonEmptyCell(row, col);
            }
        }
        return result;
    }

    @Override
    public Collection<Location> getIncoming(int row) {
        return transposed.get(row);
    }

    @Override
    public Collection<Location> getOutgoing(int row) {
        return get(row);
    }

    public Collection<Dependency<V>> getIncoming(Location pos) {
        return transposed.get(pos);
    }

    public Collection<Dependency<V>> getOutgoing(Location pos) {
        return get(pos);
    }

    /**
     * Incoming(i, j) is original cell (j, i): the dependencies from j to i.
     */
    @Override
    public Collection<Dependency<V>> getIncoming(int row, int col) {
        return transposed.get(row, col);
    }

    @Override
    public Collection<Dependency<V>> getOutgoing(int row, int col) {
        return get(row, col);
    }

    public Dependency<V> getIncoming(Location pos, DependencyType type) {
        return transposed.get(pos, type);
    }

    public Dependency<V> getOutgoing(Location pos, DependencyType type) {
        return get(pos, type);
    }

    @Override
    public Dependency<V> getIncoming(int row, int col, DependencyType type) {
        return transposed.get(row, col, type);
    }

    @Override
    public Dependency<V> getOutgoing(int row, int col, DependencyType type) {
        return get(row, col, type);
    }

    @Override
    public List<List<Dependency<V>>> getAllIncomingDependencies() {
        return transposed.getAllDependencies();
    }

    @Override
    public List<List<Dependency<V>>> getAllOutgoingDependencies() {
        return getAllDependencies();
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if ((obj == null) || !Objects.equals(getClass(), obj.getClass())) {
            return false;
        }

        SimpleBidiDependencyMatrix<?> matrix = (SimpleBidiDependencyMatrix<?>) obj;
        // Compares every storage array as well as the transposed view.
        return new EqualsBuilder().append(size, matrix.size)
                .append(rowIndices, matrix.rowIndices)
                .append(columnOffsets, matrix.columnOffsets)
                .append(columnIndices, matrix.columnIndices)
                .append(dependencyTypes, matrix.dependencyTypes)
                .append(variables, matrix.variables)
                .append(dependencies, matrix.dependencies)
                .append(matrix.transposed, transposed)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashing uses only the transposed view. Equal matrices also have equal transposed views,
        // so this stays consistent with equals.
        return Objects.hash(transposed);
    }
}

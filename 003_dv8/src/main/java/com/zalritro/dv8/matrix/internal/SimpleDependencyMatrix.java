/*
 * Stores a square dependency matrix in a compressed sparse-row layout and answers lookups on it.
 * rowIndices lists the non-empty rows in ascending order, and columnOffsets holds, for each of
 * those rows, the position in columnIndices where its cells start. columnIndices holds the column
 * numbers of stored cells, ascending within each row, and dependencies is parallel to it with each
 * cell's contents. Lookups binary-search the row first and then the column inside that row's
 * slice. The package-private constructor leaves the arrays unset; SimpleDependencyMatrixBuilder
 * assigns the fields directly, and every query relies on them being set.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeFamily;
import com.zalritro.dv8.project.metadata.AbstractMetadataCollection;
import com.zalritro.dv8.util.Location;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SimpleDependencyMatrix<V> extends AbstractMetadataCollection
        implements DependencyMatrix<V> {

    /**
     * Number of rows and also of columns; every index passed to the checked lookups must lie in
     * 0..size-1.
     */
    protected final int size;

    protected TIntObjectMap<DependencyType> dependencyTypes;
    protected List<V> variables;

    /**
     * One entry per stored cell, at the same position as that cell's column number in
     * columnIndices; getNonEmptyCellCount and toString report its size.
     */
    protected List<? extends List<Dependency<V>>> dependencies;

    /**
     * For cells (1,3), (1,5) and (4,0): rowIndices is [1,4], columnOffsets is [0,2] and
     * columnIndices is [3,5,0]. Row 1's slice is positions 0 to 1, and row 4's slice runs from 2
     * to the end of columnIndices.
     */
    protected int[] rowIndices;
    protected int[] columnOffsets;
    protected int[] columnIndices;

    /**
     * Makes new index arrays, outer dependency list, type map and variable list; the per-cell
     * lists, Dependency objects, types and variables themselves are shared with the source.
     */
    public SimpleDependencyMatrix(SimpleDependencyMatrix<V> matrix) {
        this(matrix.size);
        this.rowIndices = matrix.rowIndices.clone();
        this.columnOffsets = matrix.columnOffsets.clone();
        this.columnIndices = matrix.columnIndices.clone();
        this.dependencies = new ArrayList<>(matrix.dependencies);
        this.dependencyTypes = new TIntObjectHashMap<>(matrix.dependencyTypes);
        this.variables = new ArrayList<>(matrix.variables);
    }

    /**
     * Leaves the index arrays and dependencies null and the type map null; code in this package
     * must assign them before any query.
     */
    SimpleDependencyMatrix(int size) {
        this.size = size;
        this.dependencyTypes = null;
        this.variables = Collections.emptyList();
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getNonEmptyRowCount() {
        return rowIndices.length;
    }

    @Override
    public List<V> getVariables() {
        return Collections.unmodifiableList(variables);
    }

    void setVariables(List<V> vars) {
        this.variables = vars;
    }

    @Override
    public V getVariable(int index) {
        return variables.get(index);
    }

    @Override
    public Collection<DependencyType> getDependencyTypes() {
        return Collections.unmodifiableCollection(dependencyTypes.valueCollection());
    }

    void setDependencyTypes(TIntObjectMap<DependencyType> depTypes) {
        this.dependencyTypes = depTypes;
    }

    public DependencyType getDependencyType(int id) {
        return dependencyTypes.get(id);
    }

    /**
     * Lists the positions of the stored cells in one row, in ascending column order; a row missing
     * from rowIndices gives an empty list.
     */
    public Collection<Location> get(int row) {
        // Column 0 is passed only so the shared range check applies to the row.
        validateArguments(row, 0);
        int rowIndex = Arrays.binarySearch(rowIndices, row);
        if (rowIndex < 0) {
            return Collections.emptyList();
        }
        int startColumn = columnOffsets[rowIndex];
        int stopColumn;
        // The last stored row has no following offset, so its slice ends at the end of
        // columnIndices.
        if (rowIndex == columnOffsets.length - 1) {
            stopColumn = columnIndices.length;
        } else {
            stopColumn = columnOffsets[rowIndex + 1];
        }

        List<Location> result = new ArrayList<>();
        for (int i = startColumn; i < stopColumn; i++) {
            result.add(new Location(row, columnIndices[i]));
        }

        return Collections.unmodifiableCollection(result);
    }

    @Override
    public Collection<Dependency<V>> get(Location pos) {
        return get(pos.getRow(), pos.getColumn());
    }

    @Override
    public Collection<Dependency<V>> get(int row, int col) {
        validateArguments(row, col);
        int rowIndex = Arrays.binarySearch(rowIndices, row);
        if (rowIndex < 0) {
            return Collections.emptyList();
        }
        int startColumn = columnOffsets[rowIndex];
        int stopColumn;
        if (rowIndex == columnOffsets.length - 1) {
            stopColumn = columnIndices.length;
        } else {
            stopColumn = columnOffsets[rowIndex + 1];
        }
        // Searches only this row's slice, so a hit is also the index into dependencies. In the
        // example above, looking up (1,5) searches positions 0 to 1 and finds position 1.
        int colIndex = Arrays.binarySearch(columnIndices, startColumn, stopColumn, col);
        Collection<Dependency<V>> result;
        if (colIndex < 0) {
            result = Collections.emptyList();
        } else {
            result = Collections.unmodifiableCollection(dependencies.get(colIndex));
        }

        return result;
    }

    public Dependency<V> get(Location pos, DependencyType type) {
        return get(pos.getRow(), pos.getColumn(), type);
    }

    /**
     * Linear scan of the cell; the builder stores at most one dependency per type in a cell, so
     * the first match is the only one. Returns null when none matches.
     */
    public Dependency<V> get(int row, int col, DependencyType type) {
        Collection<Dependency<V>> deps = get(row, col);
        for (Iterator<Dependency<V>> it = deps.iterator(); it.hasNext();) {
            Dependency<V> d = it.next();
            if (Objects.equals(type, d.getType())) {
                return d;
            }
        }

        return null;
    }

    /**
     * True when any dependency in the cell has a type that DependencyTypeFamily.isStructural
     * accepts; an empty cell gives false.
     */
    public boolean containsStructuralDependencies(int row, int col) {
        Collection<Dependency<V>> deps = get(row, col);
        if (deps.size() > 0) {
            return deps.stream()
                    .filter(dependency -> DependencyTypeFamily.isStructural(dependency.getType()))
                    .findAny()
                    .isPresent();
        }
        return false;
    }

    /**
     * Each cell list is wrapped read-only, but the Dependency objects are returned as stored;
     * cells come in the stored row-major order.
     */
    @Override
    public List<List<Dependency<V>>> getAllDependencies() {
        final List<List<Dependency<V>>> result = dependencies
                .stream()
                .map(Collections::unmodifiableList)
                .collect(Collectors.toList());
        return Collections.unmodifiableList(result);
    }

    @Override
    public int getNonEmptyCellCount() {
        return dependencies.size();
    }

    @Override
    public Location nextCell(Location cell) {
        return nextCell(cell.getRow(), cell.getColumn());
    }

    /**
     * Walks every cell in row-major order, stored or not, wrapping to column 0 of the next row;
     * returns null after (size-1, size-1). The arguments are not range-checked here.
     */
    @Override
    public Location nextCell(int origRow, int origCol) {
        int row = origRow;
        int col = origCol + 1;
        if (col >= size) {
            col = 0;
            row++;
        }

        Location result = null;
        if (row < size) {
            result = new Location(row, col);
        }
        return result;
    }

    /**
     * Returns the row itself when stored, otherwise the next stored row after it, or -1. With
     * rowIndices [1,4], row 2 gives insertion point 1 and so 4; row 5 gives insertion point 2,
     * past the end, so -1.
     */
    public int nextNonEmptyRow(int row) {
        validateArguments(row, 0);
        int i = Arrays.binarySearch(rowIndices, row);
        if (i < 0) {
            i = -(i + 1);
            if (i >= rowIndices.length) {
                i = -1;
            }
        }
        int r = -1;
        if (i >= 0) {
            r = rowIndices[i];
        }
        return r;
    }

    @Override
    public Location nextNonEmptyCell(Location cell) {
        return nextNonEmptyCell(cell.getRow(), cell.getColumn());
    }

    /**
     * Returns the first stored cell at or after the given one, or null. When the row is empty, the
     * search starts at the first cell of the next non-empty row.
     */
    @Override
    public Location nextNonEmptyCell(int row, int col) {
        validateArguments(row, col);
        Location result = null;
        int rowIndex = Arrays.binarySearch(rowIndices, row);
        // A row after every stored row gives insertion point rowIndices.length; this also covers
        // an empty matrix, where the search returns -1.
        if (rowIndex == -rowIndices.length - 1) {
            // Index is after last row
            return null;
        }
        // The row is empty, so the search continues from the first cell of the next stored row.
        if (rowIndex < 0) {
            rowIndex = -(rowIndex + 1);
            col = 0;
        }
        int startColumn = columnOffsets[rowIndex];
        int stopColumn;
        if (rowIndex == columnOffsets.length - 1) {
            stopColumn = columnIndices.length;
        } else {
            stopColumn = columnOffsets[rowIndex + 1];
        }
        // When col is past this row's last column, the insertion point equals stopColumn, which is
        // the first cell of the next stored row, so the search rolls over into it. Only an
        // insertion point past the whole array leaves no cell.
        int i = Arrays.binarySearch(columnIndices, startColumn, stopColumn, col);
        if (i == (-columnIndices.length - 1)) {
            // Index is after last column
        } else {
            if (i < 0) {
                i = -(i + 1);
            }
            int c = columnIndices[i];
            // Finds which stored row owns position i: an exact hit is a row starting at i,
            // otherwise it is the row before the insertion point. In the example, position 2 hits
            // offset 2 and gives row 4; position 1 has insertion point 1, minus one, so row 1.
            rowIndex = Arrays.binarySearch(columnOffsets, i);
            if (rowIndex < 0) {
                rowIndex = -(rowIndex + 1) - 1;
            }
            int r = rowIndices[rowIndex];
            result = new Location(r, c);
        }
        return result;
    }

    private void validateArguments(int row, int col) {
        if (row < 0 || row >= size || col < 0 || col >= size) {
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public String toString() {
        return String.format("%s:[%d / %d x %d]",
                getClass().getSimpleName(),
                dependencies.size(),
                size,
                size);
    }

    @Override
    public boolean equals(final Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj == null || !Objects.equals(obj.getClass(), this.getClass())) {
            return false;
        }

        final SimpleDependencyMatrix<?> matrix = (SimpleDependencyMatrix<?>) obj;

        // EqualsBuilder compares the int arrays element by element, so two matrices built by the
        // same sequence of builder calls compare equal.
        return new EqualsBuilder().append(this.size, matrix.size)
            .append(this.rowIndices, matrix.rowIndices)
            .append(this.columnOffsets, matrix.columnOffsets)
            .append(this.columnIndices, matrix.columnIndices)
            .append(this.dependencyTypes, matrix.dependencyTypes)
            .append(this.variables, matrix.variables)
            .append(this.dependencies, matrix.dependencies)
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(size)
            .append(dependencyTypes)
            .append(rowIndices)
            .append(columnOffsets)
            .append(columnIndices)
            .append(dependencies)
            .append(variables)
            .toHashCode();
    }
}

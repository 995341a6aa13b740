/*
 * Collects a sparse dependency matrix cell by cell and then hands the collected data to a
 * SimpleDependencyMatrix. Variables and dependency types come first, because each dependency looks
 * up its source and target variables by index and its type by id. Dependencies must then arrive in
 * row-major order: rows ascending, and columns ascending within a row, with repeated calls for the
 * same cell appending to it. The addDependency overloads build a SimpleDependency, pass it through
 * the dependency factory and end in addAllDependencies, which maintains the row, offset and column
 * lists.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.flavor.FlavorService;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyDetail;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixBuilder;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.ErrorCodeRegistry;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class SimpleDependencyMatrixBuilder<V> implements DependencyMatrixBuilder<V> {

    private final int size;

    /**
     * Last row and column that received a cell, -1 before the first; they drive the ordering
     * checks and decide when a new row or cell starts.
     */
    private int currentRow = -1;
    private int currentCol = -1;

    /**
     * Shared by every builder; supplies the size limit checked in the constructor.
     */
    private static FlavorService flavorService = new FlavorService();

    private final List<V> variables;

    private final TIntObjectMap<DependencyType> dependencyTypes;

    private final TIntList rowIndices;
    private final TIntList colOffsets;
    private final TIntList colIndices;

    /**
     * Cell contents, parallel to colIndices; the last entry is the cell currently being filled.
     */
    private final ArrayList<ArrayList<Dependency<V>>> values;

    /**
     * Applied to each dependency built by the overloads that take a type, before it is stored;
     * identity unless a function is supplied.
     */
    private final Function<Dependency<V>, Dependency<V>> dependencyfactory;

    public SimpleDependencyMatrixBuilder(int size) {
        this(size, -1, -1, new ArrayList<>(size), new TIntObjectHashMap<>(), Function.identity());
    }

    public SimpleDependencyMatrixBuilder(int size, int nonEmptyRows, int depCount) {
        this(size, nonEmptyRows, depCount, new ArrayList<>(size), new TIntObjectHashMap<>(), Function.identity());
    }

    SimpleDependencyMatrixBuilder(int size, int nonEmptyRows, int origDepCount,
            List<V> variables, TIntObjectMap<DependencyType> dependencyTypes) {
        this(size, nonEmptyRows, origDepCount, variables, dependencyTypes, Function.identity());
    }

    SimpleDependencyMatrixBuilder(int size, int nonEmptyRows, int origDepCount,
            List<V> variables, TIntObjectMap<DependencyType> dependencyTypes,
            Function<Dependency<V>, Dependency<V>> dependencyfactory) {

        // A limit of zero or less means no limit is enforced.
        if (flavorService.getMaxMatrixSizeLimit() > 0 && size > flavorService.getMaxMatrixSizeLimit()) {
            throw DeviateExceptionBuilder.of(ErrorCodeRegistry.EXCEED_MATRIX_SIZE_LIMIT)
                .arg("size", size)
                .arg("limit", flavorService.getMaxMatrixSizeLimit())
                .licenseRestriction()
                .build();
        }
        this.size = size;
        this.variables = variables;
        this.dependencyTypes = dependencyTypes;
        this.dependencyfactory = dependencyfactory;

        // nonEmptyRows and origDepCount are only capacity hints; zero or negative values fall back
        // to the default capacity and to size respectively.
        if (nonEmptyRows > 0) {
            rowIndices = new TIntArrayList(nonEmptyRows);
            colOffsets = new TIntArrayList(nonEmptyRows);
        } else {
            rowIndices = new TIntArrayList();
            colOffsets = new TIntArrayList();
        }

        int depCount = origDepCount;
        if (depCount <= 0) {
            depCount = size;
        }
        this.colIndices = new TIntArrayList(depCount);
        this.values = new ArrayList<>(depCount);
    }

    public static <V> SimpleDependencyMatrixBuilder<V> create(int size) {
        return new SimpleDependencyMatrixBuilder<>(size);
    }

    /**
     * getAllDependencies yields cells in stored order, which for SimpleDependencyMatrix is
     * row-major, matching the order addDependency requires.
     */
    public static <V> SimpleDependencyMatrix<V> copyOf(DependencyMatrix<V> source) {
        SimpleDependencyMatrixBuilder<V> builder = create(source.getSize());

        for (V variable : source.getVariables()) {
            builder.addVariable(variable);
        }

        for (DependencyType type : source.getDependencyTypes()) {
            // Registers new DependencyType objects, so the dependency counts added below go to
            // these objects, found by id, not to the source's types.
            builder.addDependencyType(new DependencyType(type.getId(), type.getName(), type.isWeighted(), type.getDescription()));
        }

        for (List<Dependency<V>> cell : source.getAllDependencies()) {
            for (Dependency<V> dep : cell) {
                builder.addDependency(
                    dep.getSourceIndex(),
                    dep.getTargetIndex(),
                    dep.getType(),
                    dep.getWeight(),
                    dep.getDetails());
            }
        }

        return builder.build();
    }

    @Override
    public int getSize() {
        return size;
    }

    DependencyType getDependencyType(int typeId) {
        return this.dependencyTypes.get(typeId);
    }

    @Override
    public V getVariable(int index) {
        return variables.get(index);
    }

    @Override
    public SimpleDependencyMatrix<V> build() {

        // The builder's own values list, type map and variables list are handed to the matrix
        // without copying, while the index lists are copied into arrays. Adding more through this
        // builder afterwards would change the matrix's cells but not its index arrays.
        values.stream().forEach(ArrayList::trimToSize);
        values.trimToSize();

        if (variables instanceof ArrayList) {
            ((ArrayList<?>) variables).trimToSize();
        }

        final SimpleDependencyMatrix<V> matrix = new SimpleDependencyMatrix<>(size);
        matrix.rowIndices = rowIndices.toArray();
        matrix.columnOffsets = colOffsets.toArray();
        matrix.columnIndices = colIndices.toArray();
        matrix.dependencies = values;
        matrix.dependencyTypes = this.dependencyTypes;
        matrix.variables = this.variables;

        return matrix;
    }

    @Override
    public SimpleDependencyMatrixBuilder<V> addAllVariables(Collection<V> names) {
        for (V v : names) {
            addVariable(v);
        }
        return this;
    }

    @Override
    public SimpleDependencyMatrixBuilder<V> addVariable(V v) {
        // At most size variables may be added, and they must be added before any dependency that
        // refers to their indices.
        if (this.variables.size() == this.size) {
            throw new IllegalStateException();
        }

        this.variables.add(v);
        return this;
    }

    @Override
    public SimpleDependencyMatrixBuilder<V> addAllDependencyTypes(Collection<DependencyType> types) {
        for (DependencyType dt : types) {
            addDependencyType(dt);
        }
        return this;
    }

    @Override
    public SimpleDependencyMatrixBuilder<V> addAllDependencyTypes(DependencyType... types) {
        for (DependencyType dt : types) {
            addDependencyType(dt);
        }
        return this;
    }

    @Override
    public SimpleDependencyMatrixBuilder<V> addDependencyType(DependencyType dt) {
        // A type whose id is already registered replaces the earlier one.
        this.dependencyTypes.put(dt.getId(), dt);
        return this;
    }

    @Override
    public SimpleDependencyMatrixBuilder<V> addDependency(
            int row,
            int col,
            DependencyType type) {
        Dependency<V> dep = new SimpleDependency<>(
                row,
                getVariable(row),
                col,
                getVariable(col),
                type);

        dep = this.dependencyfactory.apply(dep);
        return addDependency(row, col, dep);
    }

    @Override
    public SimpleDependencyMatrixBuilder<V> addDependency(
            int row,
            int col,
            DependencyType type,
            List<DependencyDetail<V>> detail) {

        Dependency<V> dep = new SimpleDependency<>(
                row,
                getVariable(row),
                col,
                getVariable(col),
                type,
                detail);
        dep = this.dependencyfactory.apply(dep);
        return addDependency(row, col, dep);
    }

    @Override
    public DependencyMatrixBuilder<V> addDependency(
            int row,
            int col,
            DependencyType type,
            double weight) {
        // Without details, the weight is turned into that many placeholder details between the two
        // variables.
        V sourceFile = this.variables.get(row);
        V targetFile = this.variables.get(col);
        return addDependency(row, col, type, weight,
            buildPlaceholderDetails(sourceFile, targetFile, (int) weight));
    }

    @Override
    public DependencyMatrixBuilder<V> addDependency(
            int row,
            int col,
            DependencyType type,
            double weight,
            List<DependencyDetail<V>> details) {
        Dependency<V> dep = new SimpleDependency<>(
                row,
                getVariable(row),
                col,
                getVariable(col),
                type,
                weight,
                details);

        dep = this.dependencyfactory.apply(dep);
        return addDependency(row, col, dep);
    }

    @Override
    public DependencyMatrixBuilder<V> addDependency(int row, int col,
            int depType) {
        // The id is resolved against the registered types before the type-based overload runs.
        return addDependency(row, col, this.dependencyTypes.get(depType));
    }

    @Override
    public DependencyMatrixBuilder<V> addDependency(int row, int col,
            int depType, double weight) {
        return addDependency(row, col, this.dependencyTypes.get(depType), weight);
    }

    @Override
    public DependencyMatrixBuilder<V> addDependency(
            int row,
            int col,
            int depType,
            double weight,
            List<DependencyDetail<V>> dependencyDetails) {
        return addDependency(row, col, this.dependencyTypes.get(depType), weight, dependencyDetails);
    }

    @Override
    public SimpleDependencyMatrixBuilder<V> addDependency(
            int row,
            int col,
            Dependency<V> dep) {
        // Every single-dependency path ends in addAllDependencies, so ordering and cell
        // bookkeeping live in one place.
        return addAllDependencies(row, col, Collections.singletonList(dep));
    }

    @Override
    public SimpleDependencyMatrixBuilder<V> addAllDependencies(int row, int col,
            Collection<Dependency<V>> deps) {
        // Rejects indices out of range and any row below the current one.
        validateLocation(row, col);

        // Opening a new row records its number and the position its first cell will take in
        // values, then resets currentCol so any column is accepted. After cells (1,3) and (1,5),
        // adding (4,0) appends 4 to rowIndices and 2 to colOffsets.
        if (row > currentRow) {
            this.rowIndices.add(row);
            this.colOffsets.add(this.values.size());
            currentRow = row;
            currentCol = -1;
        } else if (col < currentCol) {
            throw new IllegalArgumentException();
        }

        // A column equal to currentCol reuses the last cell, so several calls can add dependencies
        // of different types to one cell.
        if (col > currentCol) {
            this.colIndices.add(col);
            this.values.add(new ArrayList<>());
            currentCol = col;
        }

        // The target cell is always the last one in values: either just created or the one still
        // being filled.
        List<Dependency<V>> cell = this.values.get(this.values.size() - 1);
        for (Dependency<V> dep : deps) {

            validateDependencyType(dep.getType());
            // The count goes on the registered type with the same id, which may be a different
            // object from the dependency's own type.
            this.dependencyTypes.get(dep.getType().getId()).addDependencyCount(1);

            addToCell(dep, cell);
        }

        return this;
    }

    /**
     * A cell may hold each dependency type at most once; a dependency whose type equals an
     * existing one is refused.
     */
    private void addToCell(Dependency<V> dep, List<Dependency<V>> list) {
        for (Iterator<Dependency<V>> it = list.iterator(); it.hasNext();) {
            Dependency<V> existing = it.next();
            if (Objects.equals(existing.getType(), dep.getType()) ) {
                throw new IllegalArgumentException();
            }
        }

        list.add(dep);
    }

    private void validateLocation(int row, int col) {
        if (row < 0 || row >= size
                || row < currentRow
                || col < 0 || col >= size) {
            throw new IllegalArgumentException();
        }
    }

    private void validateDependencyType(final DependencyType type) {
        if (!this.dependencyTypes.containsKey(type.getId())) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Creates weight identical details; a weight of 0 or less gives an empty list. The caller
     * truncates the double weight, so 2.7 gives two details.
     */
    private List<DependencyDetail<V>> buildPlaceholderDetails(final V sourceFile, final V targetFile,
            final int weight) {
        List<DependencyDetail<V>> details = new ArrayList<>();
        for (int i = 0; i < weight; i++) {
            details.add(new SimpleDependencyDetail(sourceFile, targetFile));
        }
        return details;
    }
}

/*
 * Collects dependencies in any order and hands them to a SimpleDependencyMatrixBuilder sorted by
 * row, then column, when build is called. Variables and dependency types pass straight through to
 * the inner builder. Each dependency is reduced to a key of cell plus type. Weights for a repeated
 * key are combined with the configured weightMerger, and detail lists are concatenated. Until
 * build runs, dependencies exist only in the placeholders and details maps. Every addDependency
 * overload ends in addDependency(int, int, Dependency).
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyDetail;
import com.zalritro.dv8.matrix.DependencyMatrixBuilder;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.util.Location;

import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.DoubleBinaryOperator;

import org.apache.commons.lang3.tuple.Pair;

/**
 * An implementation of the {@link DependencyMatrixBuilder} interface that does not require the entries
 * to be in row major order in order to generate a valid {@link SimpleDependencyMatrix}. This builder,
 * however, has the limitation that only one dependency of each type between a source-target pair is
 * allowed, with weight and dependency details automatically merged into that one dependency.
 * @param <V> the type of value each variable stores
 * @see SimpleDependencyMatrix
 */
public class UnorderedDependencyMatrixBuilder<V> implements DependencyMatrixBuilder<V> {

    /**
     * Pairs a cell position with the finished dependency so build can sort them. compareTo looks
     * only at row and column, while equals also compares the dependency, so two types in the same
     * cell compare as 0 without being equal.
     */
    private static final class DependencyPlaceholder<V> implements Comparable<DependencyPlaceholder<V>> {
        private final int row;
        private final int column;
        private final Dependency<V> dependency;

        DependencyPlaceholder(int row, int column, Dependency<V> dependency) {
            this.row = row;
            this.column = column;
            this.dependency = dependency;
        }

        int getRow() {
            return row;
        }

        int getColumn() {
            return column;
        }

        Dependency<V> getDependency() {
            return dependency;
        }

        @Override
        public int compareTo(DependencyPlaceholder<V> other) {
            // Row is compared first and column only breaks ties, which gives row-major order.
            int result = Integer.compare(row, other.row);
            if (result == 0) {
                result = Integer.compare(column, other.column);
            }

            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null || !Objects.equals(getClass(), obj.getClass())) {
                return false;
            } else {
                DependencyPlaceholder<?> placeholder = (DependencyPlaceholder<?>) obj;
                return row == placeholder.row && column == placeholder.column &&
                        Objects.equals(dependency, placeholder.dependency);
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(row, column, dependency);
        }
    }

    /**
     * Used as the number of synthetic details to create, not as the stored weight.
     */
    public static final int DEFAULT_WEIGHT_VALUE = 1;

    private SimpleDependencyMatrixBuilder<V> builder;
    /**
     * Holds one accumulated weight per cell and type pair. The details map below uses the same
     * keys, and the two maps are always written together.
     */
    private TObjectDoubleMap<Pair<Location, DependencyType>> placeholders = new TObjectDoubleHashMap<>();
    private Map<Pair<Location, DependencyType>, List<DependencyDetail<V>>> details = new HashMap<>();
    /**
     * Called with the stored weight first and the new weight second.
     */
    private DoubleBinaryOperator weightMerger;

    public UnorderedDependencyMatrixBuilder(int size) {
        // Summing means repeated additions to the same cell and type add up their weights.
        this(size, Double::sum);
    }
    
    public UnorderedDependencyMatrixBuilder(int size, DoubleBinaryOperator weightMerger) {
        builder = new SimpleDependencyMatrixBuilder<>(size);
        this.weightMerger = weightMerger;
    }

    public static <V> UnorderedDependencyMatrixBuilder<V> create(int size) {
        return new UnorderedDependencyMatrixBuilder<>(size);
    }
    
    public static <V> UnorderedDependencyMatrixBuilder<V> create(int size, DoubleBinaryOperator weightMerger) {
		return new UnorderedDependencyMatrixBuilder<>(size, weightMerger);
	}

    @Override
    public int getSize() {
        return builder.getSize();
    }

    @Override
    public V getVariable(int index) {
        return builder.getVariable(index);
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addDependencyType(DependencyType type) {
        builder.addDependencyType(type);
        return this;
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addAllDependencyTypes(DependencyType... types) {
        builder.addAllDependencyTypes(types);
        return this;
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addAllDependencyTypes(Collection<DependencyType> types) {
        builder.addAllDependencyTypes(types);
        return this;
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addVariable(V name) {
        builder.addVariable(name);
        return this;
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addAllVariables(Collection<V> names) {
        builder.addAllVariables(names);
        return this;
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addDependency(int row, int col, DependencyType type) {
    	// The caller gives no details, so exactly one detail naming the source and target
    	// variables is created.
    	V sourceFile = builder.getVariable(row);
        V targetFile = builder.getVariable(col);
        return addDependency(row, col, type, buildPlaceholderDetails(sourceFile, targetFile, DEFAULT_WEIGHT_VALUE));
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addDependency(int row, int col, DependencyType type,
                                                             List<DependencyDetail<V>> detail) {
        validateLocation(row, col);
        Dependency<V> dep = new SimpleDependency<>(row, builder.getVariable(row), col,
                builder.getVariable(col), type, detail);

        addDependency(row, col, dep);
        return this;
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addDependency(int row, int col, DependencyType type, double weight) {
        V sourceFile = builder.getVariable(row);
        V targetFile = builder.getVariable(col);
        // The detail list has one entry whatever the weight is, because the count passed is
        // DEFAULT_WEIGHT_VALUE rather than weight.
        return addDependency(row, col, type, weight, buildPlaceholderDetails(sourceFile, targetFile, DEFAULT_WEIGHT_VALUE));
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addDependency(int row, int col, DependencyType type, double weight,
                                                             List<DependencyDetail<V>> dependencyDetails) {
        validateLocation(row, col);
        Dependency<V> dep = new SimpleDependency<>(row, builder.getVariable(row), col,
                builder.getVariable(col), type, weight, dependencyDetails);

        addDependency(row, col, dep);
        return this;
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addDependency(int row, int col, int depType) {
        // The int overloads resolve the index to a type through the inner builder and then take
        // the type-based path.
        return addDependency(row, col, builder.getDependencyType(depType));
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addDependency(int row, int col, int depType, double weight) {
        return addDependency(row, col, builder.getDependencyType(depType), weight);
    }

    @Override
    public DependencyMatrixBuilder<V> addDependency(int row, int col, int depType, double weight,
                                                    List<DependencyDetail<V>> dependencyDetails) {
        return addDependency(row, col, builder.getDependencyType(depType), weight, dependencyDetails);
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addDependency(int row, int col, Dependency<V> dep) {
        validateLocation(row, col);
        Pair<Location, DependencyType> key = Pair.of(new Location(row, col), dep.getType());
        double weight = dep.getWeight();

        // With weights 2.0 and then 3.0 for the same key, Double::sum stores 5.0, while a
        // Math::max merger would store 3.0.
        if (placeholders.containsKey(key)) {
            weight = weightMerger.applyAsDouble(placeholders.get(key), weight);
        }

        placeholders.put(key, weight);
        // The incoming details are placed before those already stored, so the most recent
        // additions come first.
        List<DependencyDetail<V>> dets = new ArrayList<>(dep.getDetails());
        if (details.containsKey(key)) {
        	dets.addAll(details.get(key));
        }
        
        details.put(key, dets);
        return this;
    }

    @Override
    public UnorderedDependencyMatrixBuilder<V> addAllDependencies(int row, int col, Collection<Dependency<V>> deps) {
        // The location is checked once before the loop, so an invalid cell fails before any
        // dependency in deps is recorded.
        validateLocation(row, col);
        for (Dependency<V> dep : deps) {
            addDependency(row, col, dep);
        }

        return this;
    }

    @Override
    public SimpleDependencyMatrix<V> build() {

        // One dependency is rebuilt for each cell and type key, carrying the merged weight and the
        // concatenated details.
        List<DependencyPlaceholder<V>> sorted = new ArrayList<>(placeholders.size());
        placeholders.forEachEntry((key, weight) -> {
            Location pos = key.getLeft();
            V source = builder.getVariable(pos.getSource());
            V target = builder.getVariable(pos.getTarget());
            sorted.add(new DependencyPlaceholder<>(pos.getRow(), pos.getColumn(),
                    new SimpleDependency<>(pos.getSource(), source, pos.getTarget(), target, key.getRight(), weight, details.get(key))));
            // Returning true tells the Trove map to keep iterating over all entries.
            return true;
        });
        // Different types in the same cell compare equal, so their relative order follows the hash
        // map's iteration order.
        Collections.sort(sorted);

        for (DependencyPlaceholder<V> dep : sorted) {
            builder.addDependency(dep.getRow(), dep.getColumn(), dep.getDependency());
        }

        return builder.build();
    }

    private void validateLocation(int row, int col) {
        // Both indices must lie in [0, getSize()), otherwise an IllegalArgumentException is thrown
        // without a message.
        if (row < 0 || row >= getSize() || col < 0 || col >= getSize()) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * weight is used as a count of identical detail entries, so a value of 1 yields a single entry
     * and 0 yields an empty list.
     */
    private List<DependencyDetail<V>> buildPlaceholderDetails(V sourceFile, V targetFile, int weight) {
        List<DependencyDetail<V>> det = new ArrayList<>();
        for (int i = 0; i < weight; ++i) {
            det.add(new SimpleDependencyDetail<>(sourceFile, targetFile));
        }
        return det;
    }
}

/*
 * Turns history entries into a cochange matrix. Each distinct path gets a row and column index in
 * the order it is first seen. Every ordered pair of distinct paths in one entry adds one to a
 * count keyed by Location. build() emits the collected paths as variables and each count as a
 * weighted dependency of the one configured type. State is never reset, so a second build() after
 * more entries also includes the earlier ones.
 */
package com.zalritro.dv8.scm.history;

import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixBuilder;
import com.zalritro.dv8.util.Location;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class HistoryDependencyMatrixBuilder {

    protected List<String> variables = new ArrayList<>();
    /**
     * The no-entry value of -1 lets getOrCreateIndexFor tell an unseen path from the path at index
     * 0.
     */
    protected TObjectIntMap<String> indexMap = new TObjectIntHashMap<>(10, 0.5F, -1);
    /**
     * Maps a (row, column) pair of path indexes to the number of entries in which both paths
     * changed together.
     */
    protected TObjectIntMap<Location> dependencies = new TObjectIntHashMap<>();
    private DependencyType dependencyType;
    /**
     * Integer.MAX_VALUE as the default means no entry is ever skipped for its size.
     */
    private int maxCochangeCount = Integer.MAX_VALUE;

    public HistoryDependencyMatrixBuilder(final DependencyType dep) {
        this.dependencyType = dep;
    }

    public HistoryDependencyMatrixBuilder(final DependencyType dependencyType, final int maxCochangeCount) {
        this.dependencyType = dependencyType;
        this.maxCochangeCount = maxCochangeCount;
    }

    /**
     * Unless the entry has more paths than the maximum cochange count, counts one cochange for
     * every ordered pair of distinct paths in the entry, so paths A, B and
     * C add six locations. A path listed twice counts twice against each other path.
     */
    public HistoryDependencyMatrixBuilder processHistoryEntry(final HistoryEntry entry) {
        // With maxCochangeCount 2, an entry of three paths returns here before any of its paths is
        // indexed, so those paths appear in the matrix only if another entry adds them.
        if (entry.size() > maxCochangeCount) {
            return this;
        }

        for (HistoryPath sourcePath : entry) {

            final int source = getOrCreateIndexFor(sourcePath);

            for (HistoryPath targetPath : entry) {

                final int target = getOrCreateIndexFor(targetPath);

                // Comparing indexes rather than objects also skips two HistoryPath objects that
                // carry the same path string.
                if (source != target) {

                    final Location location = new Location(source, target);

                    // Accumulate the cochange count for this pair of paths
                    dependencies.adjustOrPutValue(location, 1, 1);
                }
            }
        }

        return this;
    }

    private int getOrCreateIndexFor(final HistoryPath path) {

        final String p = path.getPath();

        int result = indexMap.get(p);
        if (result == indexMap.getNoEntryValue()) {
            // The new index is the list size before the add, so the index of a path always equals
            // its position in variables.
            result = variables.size();
            indexMap.put(p, variables.size());
            variables.add(p);
        }

        return result;
    }

    public SimpleDependencyMatrix<String> build() {

        // The builder is sized to the number of distinct paths, one row and one column each.
        final SimpleDependencyMatrixBuilder<String> builder = new SimpleDependencyMatrixBuilder<>(variables.size());

        // -- Process variables
        builder.addAllVariables(variables);

        // -- Process cochange dependencies
        builder.addDependencyType(dependencyType);

        final List<Location> sortedLocations = new ArrayList<>(dependencies.keySet());
        // Hash map keys come in no fixed order, so sorting by row, then column, makes the
        // dependencies go to the builder in the same order on every run.
        sortedLocations.sort(Comparator.comparingInt(Location::getRow).thenComparingInt(Location::getColumn));

        for (final Location loc : sortedLocations) {
            builder.addDependency(loc.getRow(), loc.getColumn(), dependencyType,
                    dependencies.get(loc));
        }

        return builder.build();
    }
}

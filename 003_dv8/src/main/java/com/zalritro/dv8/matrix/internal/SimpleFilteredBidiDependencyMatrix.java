/*
 * Presents a view of a BidiDependencyMatrix in which only cells whose row and column indices are
 * both in an enabled set are visible. The set starts empty, so nothing is visible until
 * enableVariable or enableAllVariables is called. Indices always refer to the wrapped matrix:
 * getSize counts enabled variables, while getOriginalSize and the navigation methods use the
 * wrapped size. Lookups return null when a disabled index is involved and otherwise delegate,
 * filtering the results; the direction-free get methods map to the outgoing ones. Row and cell
 * navigation asks the wrapped matrix repeatedly until it reaches an entry whose indices are
 * enabled.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeFamily;
import com.zalritro.dv8.matrix.FilteredBidiDependencyMatrix;
import com.zalritro.dv8.project.metadata.AbstractMetadataCollection;
import com.zalritro.dv8.util.Location;

import gnu.trove.TCollections;
import gnu.trove.TIntCollection;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * A filtered version of a {@link BidiDependencyMatrix}. It wraps an original
 * bidi matrix and provides a view of only certain elements.
 *
 * @param <V> the variable type
 */
public class SimpleFilteredBidiDependencyMatrix<V> extends AbstractMetadataCollection implements FilteredBidiDependencyMatrix<V> {

    private final BidiDependencyMatrix<V> matrix;
	/**
	 * Indices into the wrapped matrix; it is the only mutable state and is read by every query.
	 */
	private final TIntSet enabledVariables = new TIntHashSet();

    /**
     * Constructs the initial filtered matrix. By default, all variables are disabled.
     *
     * @param origMatrix the original matrix to filter
     */
	public SimpleFilteredBidiDependencyMatrix(BidiDependencyMatrix<V> origMatrix) {
		this.matrix = origMatrix;
	}

    /**
     * Constructs a filtered view of the given matrix.
     *
     * @param origMatrix the matrix to filter
     * @param <V> the variable type
     * @return a filtered view of a {@link BidiDependencyMatrix}
     */
    public static <V> SimpleFilteredBidiDependencyMatrix<V> from(BidiDependencyMatrix<V> origMatrix) {
        return new SimpleFilteredBidiDependencyMatrix<>(origMatrix);
    }
	
	public Collection<Location> getIncoming(int column) {
		// A disabled index gives null rather than an empty collection, so callers must check for
		// null.
		if (!enabledVariables.contains(column))
			return null;
		
		Collection<Location> result = matrix.getIncoming(column);
		// Keeps only locations whose column is enabled; the filtered copy is wrapped read-only.
		result = result.stream()
				.filter(c -> enabledVariables.contains(c.getColumn()))
				.collect(Collectors.toList());
		return Collections.unmodifiableCollection(result);
	}
	
	public Collection<Location> getOutgoing(int row) {
		if (!enabledVariables.contains(row))
			return null;
		
		Collection<Location> result = matrix.getOutgoing(row);
		result = result.stream()
				.filter(c -> enabledVariables.contains(c.getColumn()))
				.collect(Collectors.toList());
		return Collections.unmodifiableCollection(result);
	}
	
	public Collection<Dependency<V>> getIncoming(Location pos) {
		return getIncoming(pos.getRow(), pos.getColumn());
	}
	
	public Collection<Dependency<V>> getOutgoing(Location pos) {
		return getOutgoing(pos.getRow(), pos.getColumn());
	}
	
	public Collection<Dependency<V>> getIncoming(int row, int column) {
		// Once both indices are enabled, the wrapped result is returned without further filtering.
		if (!enabledVariables.contains(row) || !enabledVariables.contains(column))
			return null;
		
		return matrix.getIncoming(row, column);
	}

	public Collection<Dependency<V>> getOutgoing(int row, int column) {
		if (!enabledVariables.contains(row) || !enabledVariables.contains(column))
			return null;
		
		return matrix.getOutgoing(row, column);
	}

	public Dependency<V> getIncoming(Location pos, DependencyType type) {
		return getIncoming(pos.getRow(), pos.getColumn(), type);
	}
	
	public Dependency<V> getOutgoing(Location pos, DependencyType type) {
		return getOutgoing(pos.getRow(), pos.getColumn(), type);
	}
	
	public Dependency<V> getIncoming(int row, int column, DependencyType type) {
		if (!enabledVariables.contains(row) || !enabledVariables.contains(column))
			return null;
		
		return matrix.getIncoming(row, column, type);
	}

	public Dependency<V> getOutgoing(int row, int column, DependencyType type) {
		if (!enabledVariables.contains(row) || !enabledVariables.contains(column))
			return null;
		
		return matrix.getOutgoing(row, column, type);
	}

	public List<List<Dependency<V>>> getAllIncomingDependencies() {
		// Each inner list is filtered by the source and target indices of its dependencies, and
		// lists that end up empty are dropped, so positions in the result do not line up with the
		// wrapped list; e.g. [[a],[b]] where b's target is disabled gives [[a]].
		List<List<Dependency<V>>> allDeps = matrix.getAllIncomingDependencies();
		List<List<Dependency<V>>> result = new ArrayList<>(allDeps.size());
		for (List<Dependency<V>> cell : allDeps) {
			List<Dependency<V>> filtered = cell.stream()
					.filter(this::isEnabled)
					.collect(Collectors.toList());
			if (!filtered.isEmpty())
				result.add(Collections.unmodifiableList(filtered));
		}
		return Collections.unmodifiableList(result);
	}
	
	public List<List<Dependency<V>>> getAllOutgoingDependencies() {
		List<List<Dependency<V>>> allDeps = matrix.getAllOutgoingDependencies();
		List<List<Dependency<V>>> result = new ArrayList<>(allDeps.size());
		for (List<Dependency<V>> cell : allDeps) {
			List<Dependency<V>> filtered = cell.stream()
					.filter(this::isEnabled)
					.collect(Collectors.toList());
			if (!filtered.isEmpty())
				result.add(Collections.unmodifiableList(filtered));
		}
		return Collections.unmodifiableList(result);
	}

    @Override
    public int getSize() {
        // Counts enabled variables only; methods taking an index still expect indices in the range
        // of getOriginalSize.
        return enabledVariables.size();
    }

    public int getOriginalSize() {
        return matrix.getSize();
    }

    @Override
    public int getNonEmptyRowCount() {
    	throw new UnsupportedOperationException();
    }

    @Override
    public List<V> getVariables() {
        // The list keeps the original length with null at disabled positions, so index i still
        // matches; original size 3 with {0,2} enabled gives [v0, null, v2].
        List<V> result = IntStream.range(0, getOriginalSize())
                .mapToObj(i -> enabledVariables.contains(i) ? getVariable(i) : null)
                .collect(Collectors.toList());
        return Collections.unmodifiableList(result);
    }

    @Override
    public V getVariable(int index) {
        if (!enabledVariables.contains(index))
        	return null;
        
        return matrix.getVariable(index);
    }

    @Override
    public Collection<DependencyType> getDependencyTypes() {
        // Dependency types are not filtered and come straight from the wrapped matrix.
        return matrix.getDependencyTypes();
    }

    public DependencyType getDependencyType(int ordinal) {
    	return matrix.getDependencyType(ordinal);
    }

    public Collection<Location> get(int row) {
    	// Direction-free lookups in this class all map to their outgoing counterparts.
    	return getOutgoing(row);
    }

    @Override
    public Collection<Dependency<V>> get(Location pos) {
    	return getOutgoing(pos);
    }

    @Override
    public Collection<Dependency<V>> get(int row, int column) {
    	return getOutgoing(row, column);
    }

    public Dependency<V> get(Location pos, DependencyType type) {
    	return getOutgoing(pos, type);
    }

    public Dependency<V> get(int row, int column, DependencyType type) {
    	return getOutgoing(row, column, type);
    }

    @Override
    public List<List<Dependency<V>>> getAllDependencies() {
    	return getAllOutgoingDependencies();
    }
    
    @Override
    public int getNonEmptyCellCount() {
    	// Only count outgoing dependencies for non-empty cell count
    	long n = matrix.getAllDependencies().stream()
        		.map(List::iterator)
        		.map(Iterator::next)
        		.filter(this::isEnabled)
        		.count();
    	return (int)n;
    }

    public int nextNonEmptyRow(int prevRow) {
    	// Moves past rows whose index is disabled; with non-empty rows 2 and 5 and only 5 enabled,
    	// a call with 0 gets 2, then asks from 3 and returns 5. A negative result ends the search
    	// and is returned as is.
    	int n = matrix.nextNonEmptyRow(prevRow);
    	while (n >= 0 && !enabledVariables.contains(n)) {
    		n = matrix.nextNonEmptyRow(n + 1);
    	}
    	return n;
    }

    @Override
    public Location nextCell(Location prevCell) {
        return nextCell(prevCell.getRow(), prevCell.getColumn());
    }

    @Override
    public Location nextCell(int prevRow, int prevCol) {
        // Walks the full original grid in row-major order and ignores the enabled set; with size
        // 3, (0,2) gives (1,0) and (2,2) gives null.
        int nextRow = prevRow;
        int nextCol = prevCol + 1;
        if (nextCol >= getOriginalSize()) {
            nextCol = 0;
            nextRow++;
        }
        Location result = null;
        if (nextRow < getOriginalSize())
            result = new Location(nextRow, nextCol);
        return result;
    }

    @Override
    public Location nextNonEmptyCell(Location prevCell) {
        return nextNonEmptyCell(prevCell.getRow(), prevCell.getColumn());
    }

    @Override
    public Location nextNonEmptyCell(int prevRow, int prevCol) {
        int newRow = prevRow;
        int newCol = prevCol;

        // When the wrapped matrix returns a cell with a disabled row or column, the search
        // restarts one column past it, wrapping to column 0 of the next row; with size 4 a
        // disabled hit at (1,3) restarts at (2,0), and stepping past the last row gives null.
        Location next = matrix.nextNonEmptyCell(newRow, newCol);
        while (next != null && !isEnabled(next)) {
        	newRow = next.getRow();
        	newCol = next.getColumn();
        	
        	newCol++;
            if (newCol >= getOriginalSize()) {
                newCol = 0;
                newRow++;
            }
            
            if (newRow >= getOriginalSize()) {
            	next = null;
            } else {
            	next = matrix.nextNonEmptyCell(newRow, newCol);
            }
        }
        
        return next;
    }

    /**
     * Gets the currently enabled variables in this filtered matrix.
     *
     * @return list of the enabled variables
     */
    public List<V> getEnabledVariables() {
    	// Order follows the hash set's iteration, not index order; returning true from the
    	// procedure lets Trove continue to the next index.
    	List<V> result = new ArrayList<>();
    	enabledVariables.forEach(i -> {
    		result.add(matrix.getVariable(i));
    		return true;
    	});
    	return Collections.unmodifiableList(result);
    }
    
    /**
     * Gets the indices of enabled variables in the original matrix.
     *
     * @return collection of the enabled variable indices
     */
    @Override
    public TIntSet getEnabledVariableIndices() {
    	// A read-only view of the live set, so later enabling or disabling is visible through it.
    	return TCollections.unmodifiableSet(enabledVariables);
    }

    /**
     * Enables a variable with the given index in the original matrix.
     *
     * @param index index of the variable to enable
     */
    public void enableVariable(int index) {
    	// Rejects indices outside 0 to getOriginalSize() - 1 with IndexOutOfBoundsException before
    	// changing the set.
    	validateIndex(index);
    	enabledVariables.add(index);
    }

    /**
     * Enables all variables as given by their indices in the original matrix.
     *
     * @param indices indices of the variables to enable
     */
    public void enableAllVariables(TIntCollection indices) {
    	enabledVariables.addAll(indices);
    }

    /**
     * Disables a variable with the given index in the original matrix.
     *
     * @param index index of the variable to disable
     */
    public void removeVariable(int index) {
    	validateIndex(index);
    	// Removing an index that is not enabled leaves the set unchanged once the range check
    	// passes.
    	enabledVariables.remove(index);
    }
    
    /**
     * Disables all variables as given by their indices in the original matrix.
     *
     * @param indices indices of the variables to disable
     */
    public void removeAllVariables(TIntCollection indices) {
    	enabledVariables.removeAll(indices);
    }
    
    private void validateIndex(int index) {
    	if (index < 0 || index >= getOriginalSize())
    		throw new IndexOutOfBoundsException();
    }

    @Override
    public boolean equals(Object other) {
        // Equal only for the same runtime class with equal enabled sets and equal wrapped
        // matrices; hashCode uses the same two fields.
        if (other == this) {
            return true;
        } else if (other == null || !Objects.equals(this.getClass(), other.getClass())) {
            return false;
        }

        final SimpleFilteredBidiDependencyMatrix<?> casted = (SimpleFilteredBidiDependencyMatrix<?>) other;
        return new EqualsBuilder()
        		.append(this.enabledVariables, casted.enabledVariables)
				.append(this.matrix, casted.matrix)
				.isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.matrix, this.enabledVariables);
    }

    @Override
    public String toString() {
        // "%%" prints a literal percent sign between the wrapped matrix and the enabled set.
        return String.format("%s:[%s %% %s]", this.getClass().getSimpleName(), this.matrix, this.enabledVariables);
    }
    
	public boolean containsStructuralDependencies(int row, int column) {
		Collection<Dependency<V>> dependencies = get(row, column);
		// a disabled row or column yields no dependencies
		if (dependencies != null && dependencies.size() > 0) {
			// True as soon as one dependency in the outgoing cell has a type that
			// DependencyTypeFamily classifies as structural.
			return dependencies.stream()
				.filter(dependency -> DependencyTypeFamily.isStructural(dependency.getType()))
				.findAny()
				.isPresent();
		} else {
			return false;
		}
	}
	
	private boolean isEnabled(Location cell) {
		// A cell is visible only when both its row and its column are enabled.
		if (enabledVariables.contains(cell.getRow()) && enabledVariables.contains(cell.getColumn())) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isEnabled(Dependency<V> dep) {
		// Checks the dependency's source and target indices in the same way that cells are checked
		// by row and column.
		if (enabledVariables.contains(dep.getSourceIndex()) && enabledVariables.contains(dep.getTargetIndex())) {
			return true;
		} else {
			return false;
		}
	}

}

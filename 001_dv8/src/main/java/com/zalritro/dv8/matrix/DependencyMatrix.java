package com.zalritro.dv8.matrix;

import com.zalritro.dv8.project.ProjectResource;
import com.zalritro.dv8.util.Location;

import java.util.Collection;
import java.util.List;

/**
 * The dependency matrix, which stores variables and their dependencies.
 * <p>
 * Each row/column is a dependency vector (one-dimensional dependency matrix),
 * and contains a set of dependencies that a variable directionally depends on.
 * </p>
 *
 * @param <V> type of variables
 */
public interface DependencyMatrix<V> extends ProjectResource {

	// matrix contents

	/**
	 * Gets the size of this dependency matrix.
	 * 
	 * @return the size of this dependency matrix.
	 */
	int getSize();
	
	/**
	 * Lists all the variables of this dependency matrix.
	 * 
	 * @return the list of variables
	 */
	List<V> getVariables ();
	
	/**
	 * Gets the variable at position {@code row}.
	 * 
	 * @param row the position of the variable
	 * @return the variable at position {@code row}
	 */
	V getVariable(int row);

	/**
	 * Gets registered dependency types of this dependency matrix.
	 * 
	 * @return a collection of registered dependency types.
	 */
	Collection<DependencyType> getDependencyTypes();

	/**
	 * Translate dependency type index to this DependencyType.
	 * @param index the index to be translated.
	 * @return the translated dependency type.
	 */
	DependencyType getDependencyType(int index);

	/**
	 * Returns the locations of the cells with at least one
	 * dependency in the given row.
	 * <p>
	 * For example,
	 * <pre><code>
	 * for(int row=0; row &lt; matrix.getSize(); row++){
	 * 	Collection&lt;Location&gt; locs = matrix.get(row);
	 *  for(Location loc: locs){
	 *  	myDeepDiveDependencyAnalyzer(row, loc.col, ...);
	 *  }
	 * }
	 * </code></pre>
	 * </p>
	 * @param row the row index.
	 * @return a collection of <code>location</code>'s.
	 */
	Collection<Location> get(int row);
	
	/**
	 * Returns a collection of all the dependencies at {@code location}.
	 * @param location the source location
	 * @return the dependency list.
	 */
	Collection<Dependency<V>> get(Location location);

	/**
	 * Get a collection of all the dependencies between row and col in the matrix.
	 * @param row the row (source) file index
	 * @param column the column (target) file index
	 *
	 * @return a collection of all the dependencies between row and column.
	 */
	Collection<Dependency<V>> get(int row, int column);

	/**
	 * Gets the dependency at {@code location} with {@code type}.
	 *
	 * @param location the source location
	 * @param type the type of the dependency
	 *
	 * @return the dependency found
	 */
	Dependency<V> get(Location location, DependencyType type);

	/**
	 * Gets the dependency of {@code type} on (row, col) pair.
	 *
	 * @param row source code index
	 * @param column target code index
	 * @param type dependency type
	 *
	 * @return the dependency on (row, col) pair.
	 */
	Dependency<V> get(int row, int column, DependencyType type);

	/**
	 * Determines whether there are structural dependencies between two variables.
	 *
	 * @param rowIndex the row index.
	 * @param colIndex the column index.
	 * @return true when a structural dependency is found.
	 */
	boolean containsStructuralDependencies(int rowIndex, int colIndex);
	
	/**
	 * Return a list of all available dependencies.
	 * 
	 * @return a list of all dependencies.
	 */
	List<List<Dependency<V>>> getAllDependencies ();

	// direct queries

	/**
	 * Gets the total number of non-empty rows.
	 *
	 * @return number of non-empty rows.
	 */
	int getNonEmptyRowCount();
	
	/**
	 * Gets total number of non-empty cells of this dependency matrix.
	 * 
	 * @return number of non-empty cells
	 */
	int getNonEmptyCellCount();
		
	/**
	 * Gets the next queried column variable.
	 * @param row the row index.
	 * @param col the column index.
	 * @return the search result <strong>if any</strong>, otherwise <code>null</code>
	 */
	Location nextCell(int row, int col);
	
	/**
	 * Gets the next queried column variable.
	 * 
	 * @param location the location of bound.
	 * @return the search result <strong>if any</strong>, otherwise <code>null</code>
	 */
	Location nextCell(Location location);
	
	/**
	 * Find next non-empty row of dependencies from this row.
	 * @param row the row to start.
	 * @return the next row that has dependency, otherwise -1.
	 */
	int nextNonEmptyRow(int row);
			
	/**
	 * Gets the next non-empty cell in this matrix.
	 * @param loc the location.
	 * @return the search result <strong>if any</strong>, otherwise <code>null</code>
	 */
	Location nextNonEmptyCell(Location loc);
	
	/**
	 * Gets the next non-empty cell in this matrix.
	 * 
	 * @param row the row index.
	 * @param col the column index.
	 * @return the search result <strong>if any</strong>, otherwise <code>null</code>
	 */
	Location nextNonEmptyCell (int row, int col);
		
	// generics operators

	/**
	 * Cast the matrix to a specific generics type
	 * 
	 * @param dm The matrix to be casted
	 * @param cast the type of generics
	 * @param <T> the type the variables
	 * @return the generics casted dependency matrix
	 */
	@SuppressWarnings("unchecked")
	static <T> DependencyMatrix<T> castGenerics(DependencyMatrix<?> dm, Class<T> cast){
		// Only a spot check, not a full type check. An empty matrix is cast without any test.
		// Otherwise only the first variable is tested. A matrix whose later variables have another
		// type passes here and can fail later with a ClassCastException wherever a variable is
		// read as T.
		List<?> variables = dm.getVariables();
		if(!variables.isEmpty()){
			// Element 0 stands in for the whole list, so variables of mixed types in one matrix
			// are not caught.
			Object first = variables.iterator().next();
			if(!cast.isInstance(first)){
				// Thrown with no message, and before any cast is done.
				throw new ClassCastException();
			}
		}
		// Unchecked cast of the same reference. Nothing is copied, so changes seen through either
		// view are the same matrix.
		return (DependencyMatrix<T>) dm;
	}
}

package com.zalritro.dv8.matrix;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.Builder;

/**
 * Dependency Matrix Builder interface.
 * 
 */
public interface DependencyMatrixBuilder<V> extends Builder<DependencyMatrix<V>> {

	/**
	 * Gets current size of this builder.
	 * 
	 * @return builder size
	 */
	int getSize ();

	/**
	 * Gets variable at row {@code i}
	 * @param i the row
	 * @return the variable
	 */
	V getVariable(int i);
	
	/**
	 * Adds a dependency type.
	 * 
	 * @param depType dependency type
	 * @return current builder for call chaining.
	 */
	DependencyMatrixBuilder<V> addDependencyType (DependencyType depType);

	/**
	 * Adds matrix dependency types.
	 *
	 * @param depTypes dependency types
	 * @return current builder for call chaining.
	 */
	DependencyMatrixBuilder<V> addAllDependencyTypes (DependencyType... depTypes);

	/**
	 * Adds a list of dependency types.
	 * 
	 * @param types a collection of dependency types
	 * @return current builder for call chaining.
	 */
	DependencyMatrixBuilder<V> addAllDependencyTypes (Collection<DependencyType> types);
	
	/**
	 * Adds a variable to the current builder.
	 * 
	 * @param var variable to be added.
	 * @return current builder for call chaining.
	 */
	DependencyMatrixBuilder<V> addVariable (V var);

	/**
	 * Adds all variable to the current builder.
	 * 
	 * @param vars variable to be added.
	 * @return current builder for call chaining.
	 */
	DependencyMatrixBuilder<V> addAllVariables (Collection<V> vars);
	
	/**
	 * Adds a dependency to a directional position in the matrix.
	 * 
	 * @param row Directional source position.
	 * @param col Directional target position.
	 * @param dt dependency type
	 * 
	 * @return current builder for call chaining.
	 */
	DependencyMatrixBuilder<V> addDependency (int row, int col, DependencyType dt);
	/**
	 * Same as the overload above, but also takes a list of DependencyDetail records for the
	 * dependency at (row, col). These can describe the source and target files and lines of the
	 * dependency.
	 */
	DependencyMatrixBuilder<V> addDependency (int row, int col, DependencyType dt, List<DependencyDetail<V>> details);

	/**
	 * Adds a weighted dependency.
	 * @param row Directional source position.
	 * @param col Directional target position.
	 * @param type dependency type
	 * @param weight the weight of the dependency
	 * @return current builder for call chaining.
	 */
	DependencyMatrixBuilder<V> addDependency(int row, int col, DependencyType type, double weight);
	/**
	 * Weighted form of addDependency with details. It takes the same row, column, type and weight
	 * as the overload above, plus a list of DependencyDetail records for the dependency.
	 */
	DependencyMatrixBuilder<V> addDependency(int row, int col, DependencyType type, double weight, List<DependencyDetail<V>> details);

	/**
	 * Adds a dependency.
	 * 
	 * @param row Directional source position.
	 * @param col Directional target position.
	 * @param type dependency type
	 * @return current builder for call chaining.
	 */
	DependencyMatrixBuilder<V> addDependency (int row, int col, int type);

	/**
	 * Adds a weighted dependency to a directional position in the matrix.
	 * 
	 * @param row Directional source position.
	 * @param col Directional target position.
	 * @param type dependency type
	 * @param weight the weight of the dependency
	 * 
	 * @return current builder for call chaining.
	 */
	DependencyMatrixBuilder<V> addDependency (int row, int col, int type, double weight);
	/**
	 * Int-typed counterpart of the weighted overload above. It takes the same row, column, int
	 * type and weight, plus a list of DependencyDetail records for the dependency at (row, col).
	 */
	DependencyMatrixBuilder<V> addDependency (int row, int col, int type, double weight, List<DependencyDetail<V>> details);

	/**
	 * Adds a dependency.
	 *
	 * @param row Directional source position.
	 * @param col Directional target position.
	 * @param dep the dependency.
	 * @return current builder for call chaining.
	 */
	DependencyMatrixBuilder<V> addDependency (int row, int col, Dependency<V> dep);

	/**
	 * Adds a dependency list.
	 * @param row Directional source position.
	 * @param col Directional target position.
	 * @param deps the dependencies.
	 * @return current builder for call chaining.
	 */
	DependencyMatrixBuilder<V> addAllDependencies (int row, int col, Collection<Dependency<V>> deps);
}

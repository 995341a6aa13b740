package com.zalritro.dv8.matrix;

/**
 * Provides a way to control what builder type are used for building matrix.
 *
 */
@FunctionalInterface
public interface DependencyMatrixBuilderFactory<V> {

	/**
	 * Creates a new <code>DependencyMatrixBuilder</code>.
	 *
	 * @param initialSize the size of the initial dependency matrix.
	 * @param numDepTypes the number of dependency types.
	 * @param numberOfWeightedCells the number of weighted coordinates.
	 * @return the builder.
	 */
	DependencyMatrixBuilder<V> newBuilder(int initialSize, int numDepTypes, int numberOfWeightedCells);
}

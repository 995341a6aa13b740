package com.zalritro.dv8.matrix;

import com.zalritro.dv8.util.Location;

import java.util.Collection;
import java.util.List;

/**
 * The bidirectional dependency matrix enables you to query dependencies
 * between any two variables in the forward and backward directions without
 * calculating transpose matrix.
 * <p>
 * Implementations should be careful to keep the following data invariants:
 * <ul>
 * <li>{@code matrix.get(i).size() == matrix.getIncoming(i).size()} as {@code Location.col <- Location.row}</li>
 * <li>The location of the outgoing dependency is transposed to the incoming.</li>
 * </ul>
 * </p>
 *
 * @param <V> the type of variables
 */
public interface BidiDependencyMatrix<V> extends DependencyMatrix<V>{

	/**
	 * Gets a collection of incoming dependency locations.
	 * 
	 * @param row the row index
	 * @return a collection of incoming dependencies
	 */
	Collection<Location> getIncoming(int row);
	
	/**
	 * Gets a collection of outgoing dependency locations.
	 * 
	 * @param row the row index
	 * @return a collection of outgoing dependencies
	 */
	Collection<Location> getOutgoing(int row);
	
	/**
	 * Gets a collection of incoming dependencies.
	 * 
	 * @param location the location of the cell
	 * @return a collection of incoming dependencies
	 */
	Collection<Dependency<V>> getIncoming(Location location);
	
	/**
	 * Gets a collection of outgoing dependencies.
	 * 
	 * @param location the location of the cell
	 * @return a collection of outgoing dependencies
	 */
	Collection<Dependency<V>> getOutgoing(Location location);

	/**
	 * Gets a collection of incoming dependencies.
	 * 
	 * @param row the row index
	 * @param column the column index
	 * @return a collection of incoming dependencies
	 */
	Collection<Dependency<V>> getIncoming(int row, int column);

	/**
	 * Gets a collection of outgoing dependencies.
	 * 
	 * @param row the row index
	 * @param column the column index
	 * @return a collection of outgoing dependencies
	 */
	Collection<Dependency<V>> getOutgoing(int row, int column);

	/**
	 * Gets the incoming dependency
	 * 
	 * @param location the location of the dependency
	 * @param type the type of the dependency
	 * @return the incoming of this dependency
	 */
	Dependency<V> getIncoming(Location location, DependencyType type);
	
	/**
	 * Gets the outgoing dependency
	 * 
	 * @param location the location of the dependency
	 * @param type the type of the dependency
	 * @return the outgoing of this dependency
	 */
	Dependency<V> getOutgoing(Location location, DependencyType type);
	
	/**
	 * Gets the incoming dependency
	 * 
	 * @param row the row index
	 * @param column the column index
	 * @param type the type of dependency
	 * @return the incoming dependency
	 */
	Dependency<V> getIncoming(int row, int column, DependencyType type);
	
	/**
	 * Gets the outgoing dependency
	 * 
	 * @param row the row index
	 * @param column the column index
	 * @param type the type of dependency
	 * @return the outgoing dependency
	 */
	Dependency<V> getOutgoing(int row, int column, DependencyType type);
	
	/**
	 * Return a list of all available incoming dependencies.
	 * 
	 * @return a list of all incoming dependencies.
	 */
	List<List<Dependency<V>>> getAllIncomingDependencies();
	
	/**
	 * Return a list of all available outgoing dependencies.
	 * 
	 * @return a list of all outgoing dependencies.
	 */
	List<List<Dependency<V>>> getAllOutgoingDependencies();
}

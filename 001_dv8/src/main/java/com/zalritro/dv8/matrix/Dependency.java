package com.zalritro.dv8.matrix;

import com.zalritro.dv8.util.Location;

import java.util.List;

/**
 * A dependency represents a directional relationship among two variables and can
 * have many attributes.
 * 
 * @param <V> the type of variables
 */
public interface Dependency<V> {
	/**
	 * Gets the source row index.
	 * 
	 * @return the row index of the source of this dependency
	 */
	int getSourceIndex();
	
	/**
	 * Gets the source variable of this dependency.
	 *
	 * @return the source variable of this dependency
	 */
	V getSource();
	
	/**
	 * Gets the target column index of this dependency.
	 * 
	 * @return the index of the target variable of this dependency
	 */
	int getTargetIndex();
	
	/**
	 * Gets the target variable of this dependency.
	 * 
	 * @return the target variable of this dependency.
	 */
	V getTarget();
	
	/**
	 * Gets the type of the dependency.
	 * 
	 * @return the type of this dependency
	 */
	DependencyType getType();
	
	/**
	 * Gets the weight of this dependency.
	 * 
	 * @return the weight of this dependency
	 */
	double getWeight();

	/**
	 * Gets the location of this dependency
	 * @return the location of this dependency
	 */
	Location getLocation();

	/**
	 * Gets the source location of all the detail info of a dependency
	 *
	 * @return a list containing the detail info of this dependency
	 */
	List<DependencyDetail<V>> getDetails();
}

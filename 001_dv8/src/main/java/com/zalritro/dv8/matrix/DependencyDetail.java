package com.zalritro.dv8.matrix;

/**
 * Extra information of {@code Dependency}, such as line numbers and files in source code.
 * <p>
 * The {@code getSource()} returns the source variable, {@code getTarget()} returns the target variable.
 * </p>
 */
public interface DependencyDetail<V> {
	/**
	 * The line number of the source code as known as the source variable.
	 * 
	 * @return line number at which the dependency happens.
	 */
	int getSourceLine ();
	
	/**
	 * The file in which this dependency is invoked.
	 * 
	 * @return implementation specific source code file.
	 */
	V getSourceFile ();

	/**
	 * The source part of this dependency.
	 * 
	 * @return the source
	 */
	V getSource ();
	
	/**
	 * The line number of the target code.
	 * 
	 * @return line number of the dependency target.
	 */
	int getTargetLine ();
	
	/**
	 * The file of the dependency target.
	 * @return implementation specific target code file.
	 */
	V getTargetFile ();

	/**
	 * The target part of this dependency.
	 * @return the target
	 */
	V getTarget ();
}

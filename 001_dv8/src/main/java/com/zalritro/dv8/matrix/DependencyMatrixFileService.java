package com.zalritro.dv8.matrix;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * {@code DependencyMatrixFileService} contains the load/save services for a {@code DependencyMatrix} instance.
 *
 */
public interface DependencyMatrixFileService<V> {
	/**
	 * Written without a leading dot, matching the getFileExtension contract. As an interface field
	 * it is implicitly public, static and final. It differs from the "dv8-dsm" extension of
	 * DependencyMatrixType.DSM, so the two must not be used interchangeably.
	 */
	public static final String DEFAULT_EXTENSION = "depm";
	
	/**
	 * Reads from file and constructs a new {@code DependencyMatrix} instance from it.
	 * @param file the matrix file.
	 * 
	 * @return the loaded dependency matrix.
	 */
	DependencyMatrix<V> load (Path file);

	/**
	 * reads from an InputStream and constructs a new {@code DependencyMatrix} instance from it.
	 * 
	 * @param input the input stream
	 * @return the loaded dependency matrix
	 */
	DependencyMatrix<V> load (InputStream input);
	/**
	 * Saves {@code dm} to {@code file}
	 * 
	 * @param dm the dependency matrix to be stored.
	 * @param file the file to save to.
	 */
	void save (DependencyMatrix<V> dm, Path file);
	/**
	 * Saves {@code dm} to {@code ostream}
	 * 
	 * @param dm the dependency matrix to be stored.
	 * @param ostream the stream to save to.
	 */
	void save (DependencyMatrix<V> dm, OutputStream ostream);

	/**
	 * Saves {@code dm} to {@code file} with correct file extension
	 *
	 * @param dm the dependency matrix to be stored.
	 * @param file the file path to save to.
	 * @return the saved file
	 */
	Path saveWithExtension(DependencyMatrix<V> dm, Path file);


	/**
	 * Determines whether {@code file} is a valid dependency matrix file
	 * format.
	 * 
	 * @param file the matrix file to be tested.
	 * @return {@code true} if {@code file} is a valid dependency matrix file,
	 * otherwise false.
	 */
	boolean isValidMatrixFile (Path file);
	
	/**
	 * Gets the file extension for this matrix file service
	 * 
	 * @return the file extension, without dot('.')
	 */
	String getFileExtension ();
}

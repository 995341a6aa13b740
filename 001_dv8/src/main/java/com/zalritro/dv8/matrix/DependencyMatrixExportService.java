package com.zalritro.dv8.matrix;

import java.io.Writer;
import java.nio.file.Path;

/**
 * Convert {@code DependencyMatrix} into other file formats.
 *
 * @param <V> variable type
 *
 * @see DependencyMatrixFileService
 */
public interface DependencyMatrixExportService<V> {
	/**
	 * Exports a dependency matrix in to a file.
	 * 
	 * @param dm the dependency matrix to be exported
	 * @param file file path to be exported
	 */
	void save(DependencyMatrix<V> dm, final Path file);
	
	/**
	 * Exports a dependency matrix in to a file.
	 * 
	 * @param description the description of the dependency matrix 
	 * @param dm the dependency matrix to be exported
	 * @param file file path to be exported
	 */
	void save(String description, DependencyMatrix<V> dm, final Path file);

	/**
	 * Save to this writer.
	 *
	 * @param dm the dependency matrix
	 * @param writer the writer to store the file
	 */
	void save(DependencyMatrix<V> dm, Writer writer);

	/**
	 * Save to this writer
	 * @param description the description of the dependency matrix
	 * @param dm the dependency matrix
	 * @param writer the writer to store the file
	 */
	void save(String description, DependencyMatrix<V> dm, Writer writer);


	/**
	 * Saves as this file with {@code baseName} as the base file name.
	 *
	 * @param baseName the basename of the file
	 * @param dm the dependency matrix
	 * @param projDir the directory to store the file
	 *
	 * @return the stored file
	 */
	Path saveWithExtension (String baseName, DependencyMatrix<V> dm, final Path projDir);
}

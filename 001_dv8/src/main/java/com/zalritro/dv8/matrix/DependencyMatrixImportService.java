package com.zalritro.dv8.matrix;

import java.nio.file.Path;
import java.util.Map;

/**
 * This interface provide import service from some matrix file to DV8 matrix file
 * <p> it can also import customized type into the matrix file
 *
 */
public interface DependencyMatrixImportService<V> {

    /**
     * Load dependency matrix from disk
     *
     * @param path the path for the file
     * @param depTypes the map for all the dependency types
     * @return dependency matrix
     */
    DependencyMatrix<V> loadDependencyMatrix(Path path, final Map<String, DependencyType> depTypes);

    /**
     * Load dependency matrix, the dependency type doesn't need to be predefined in the matrix file
     * @param path the path for the file
     * @param depTypes the map for all the dependency types
     * @return dependency matrix
     */
    DependencyMatrix<V> loadDependencyMatrixWithCustomType(Path path, final Map<String, DependencyType> depTypes);

    /**
     * get extension name for the matrix file
     * @return the extension name
     */
    String getExtensionName();
}

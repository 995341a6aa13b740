package com.zalritro.dv8.matrix;

import java.util.Set;

/**
 * This service will split the multi fields dependency into single field.
 *
 */
public interface SplitDependsService<V> {
    /**
     * split the multi fields dependency into single dependency
     *
     * @param enabledVariable indicate which variables are enabled or not
     * @param origin the original dependency matrix
     * @return result of the new dependency matrix
     */
    DependencyMatrix<V> split(Set<String> enabledVariable, DependencyMatrix<V> origin);
}

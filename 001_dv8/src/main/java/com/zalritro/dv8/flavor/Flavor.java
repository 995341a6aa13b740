package com.zalritro.dv8.flavor;

/**
 * Define feature levels for different application flavors
 */
public interface Flavor {
    /**
     * Get allowed limit of matrix size.
     * @return limit
     */
    int getMaxMatrixSizeLimit();
}

package com.zalritro.dv8.flavor;

/**
 * The running flavor of this build.
 */
public class FlavorService implements Flavor {
    private static final int MAX_MATRIX_SIZE_LIMIT = -1;

    /**
     * Always returns the same fixed constant; nothing sets it per instance.
     */
    @Override
    public int getMaxMatrixSizeLimit() {
        return MAX_MATRIX_SIZE_LIMIT;
    }

}

package com.zalritro.dv8.matrix;

import gnu.trove.TIntCollection;
import gnu.trove.set.TIntSet;

import java.util.List;

/**
 * {@code FilteredBidiDependencyMatrix} is an extension of {@code BidiDependencyMatrix} that can enable
 * and disable its variables. Disabled variables are hidden from view.
 *
 */
public interface FilteredBidiDependencyMatrix<V> extends BidiDependencyMatrix<V> {
    /**
     * returns the real matrix size, even though it is hidden by the enabled variables.
     * @return the real size
     */
    int getOriginalSize();
    /**
     *
     * @return a list of enabled variables
     */
    List<V> getEnabledVariables();

    /**
     *
     * @return a set of indices of enabled variables
     */
    TIntSet getEnabledVariableIndices();

    /**
     * Enables a variable, such that it becomes visible (if it previously wasn't)
     * @param idx the index to the variable
     */
    void enableVariable(int idx);

    /**
     * Enables multiple variables.
     * post-condition: set of enabled variables will be the union of previously enabled and the idcs-set.
     * @param idcs indices of variable to enable
     */
    void enableAllVariables(TIntCollection idcs);

    /**
     * Disables a variable, such that it is hidden from view.
     * @param idx index of variable to disable.
     */
    void removeVariable(int idx);

    /**
     * Disables multiple variables.
     * post-condition: set of disabled variables will be the union of previously disabled and the idcs-set.
     * @param idcs indices of variables to disable
     */
    void removeAllVariables(TIntCollection idcs);

}

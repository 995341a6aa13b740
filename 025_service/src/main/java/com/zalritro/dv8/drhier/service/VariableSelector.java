package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.matrix.FilteredBidiDependencyMatrix;

import gnu.trove.TIntCollection;

/**
 * Chooses the control variables of a module that the design-rule hierarchy cannot split further.
 *
 * @param <T> the type of variables
 */
@FunctionalInterface
public interface VariableSelector<T> {

   /**
    * Selects variables of a module.
    *
    * @param module the module, as a view whose enabled variables are the module's variables
    * @return the indices (of the underlying matrix) of the selected variables, never null; empty
    *         only for an empty module
    */
   TIntCollection select(FilteredBidiDependencyMatrix<? extends T> module);
}

/*
 * Splits a collection of dependency types by family, using DependencyTypeFamily, into structural
 * or historical subsets.
 */
package com.zalritro.dv8.archissue.service.util;

import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeFamily;

import java.util.Collection;
import java.util.stream.Collectors;

public final class ArchIssueUtil {

    private ArchIssueUtil() { }

    /**
     * Each call streams the input and returns a new list that keeps the order of the types that
     * pass. Empty input gives an empty list.
     */
    public static Collection<DependencyType> filterStructDep(
            Collection<DependencyType> original) {
        
        return original.stream()
                .filter(type ->  DependencyTypeFamily.isStructural(type))
                .collect(Collectors.toList());
    }
    
    public static Collection<DependencyType> filterHistoryDep(
            Collection<DependencyType> original) {
      
        return original.stream()
                .filter(type -> DependencyTypeFamily.isHistorical(type))
                .collect(Collectors.toList());
    }

}

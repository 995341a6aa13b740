package com.zalritro.dv8.matrix;

import java.nio.file.Path;
import java.util.Map;

/**
 * Every overload returns dependency types in a map keyed by String. The three overloads differ
 * only in where the types come from: a known code, a code string, or a scheme file.
 */
public interface DependencyTypeFileService {

    /**
     * Gets dependency type from a known type code. The known type codes are those that are defined in {@link DependencyTypeCode}.
     * @param typeCode the {@code DependencyTypeCode} type code.
     * @return the interned dependency type.
     * @see #loadDependencyType(String)
     */
    Map<String, DependencyType> loadDependencyType (DependencyTypeCode typeCode);

    /**
     * Gets dependency type from string representation. The parsing behaviour of this method is decided by
     * its dependency type file service.
     * @param typeCode the type code.
     * @return the interned dependency type.
     * @see #loadDependencyType(DependencyTypeCode)
     */
    Map<String, DependencyType> loadDependencyType (String typeCode);


    /**
     * Load the dependency type from scheme file.
     * @param file the scheme file associate with the project
     * @return the interned dependency type.
     */
    Map<String, DependencyType> loadDependencyType (Path file);
}

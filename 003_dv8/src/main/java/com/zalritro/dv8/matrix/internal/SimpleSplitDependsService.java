package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.SplitDependsService;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.core")
public class SimpleSplitDependsService<V> implements SplitDependsService<V> {

    /**
     * Creates a new dependency matrix split from a given matrix.
     *
     * @param types  the dependency types to be splitted from the rest
     * @param matrix the original dependency matrix
     * @return the new dependency matrix containing the splitted dependencies
     */
    @Override
    public DependencyMatrix<V> split(Set<String> types, DependencyMatrix<V> matrix) {
        // The result has the same size and the same variables as the input, so the original source
        // and target indices stay valid.
        SimpleDependencyMatrixBuilder<V> builder = SimpleDependencyMatrixBuilder.create(matrix.getSize());

        // Create the dependency types
        Collection<DependencyType> dependencyTypes = matrix.getDependencyTypes();
        for (DependencyType dependencyType : dependencyTypes) {
            // Names are lowercased before lookup, so entries in types must be lowercase or they
            // never match.
            if (types.contains(dependencyType.getName().toLowerCase())) {
                builder.addDependencyType(dependencyType);
            }
        }
        // Then add all dependency types
        builder.addAllDependencyTypes(dependencyTypes);
        builder.addAllVariables(matrix.getVariables());

        List<List<Dependency<V>>> allDependencies = matrix.getAllDependencies();
        // Dependencies of other types are dropped, so cells holding only those types end up empty.
        for (List<Dependency<V>> dependencyList : allDependencies) {
            for (Dependency<V> dependency : dependencyList) {
                if (types.contains(dependency.getType().getName().toLowerCase())) {
                    builder.addDependency(dependency.getSourceIndex(), dependency.getTargetIndex(),
                            dependency.getType(), dependency.getWeight(), dependency.getDetails());
                }
            }
        }

        return builder.build();
    }
}

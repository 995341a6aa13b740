/*
 * Collapses each strongly connected group of variables into a single variable holding the set of
 * its members, using Kosaraju's two-pass depth-first search. A forward traversal pushes vertices
 * onto a stack as they finish. A second traversal, over reversed edges, pops that stack and starts
 * a new component at each vertex not yet reached. A builder then receives one variable per
 * component and every dependency whose ends lie in different components. Dependencies between
 * members of the same component are dropped.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixCondenseService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.traversal.AbstractDependencyMatrixTraversalVisitor;
import com.zalritro.dv8.matrix.traversal.DependencyMatrixTraversal;
import com.zalritro.dv8.matrix.traversal.TraversalVisitResult;
import com.zalritro.dv8.util.Location;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.stack.TIntStack;
import gnu.trove.stack.array.TIntArrayStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;

import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.core")
public class SimpleDependencyMatrixCondenseService implements DependencyMatrixCondenseService {

    /**
     * Handed to UnorderedDependencyMatrixBuilder together with each forwarded dependency weight;
     * the no-argument constructor supplies Double::sum.
     */
    private final DoubleBinaryOperator weightMerger;
    
    public SimpleDependencyMatrixCondenseService() {
        this(Double::sum);
    }
    
    public SimpleDependencyMatrixCondenseService(DoubleBinaryOperator weightMerger) {
        this.weightMerger = weightMerger;
    }

    @Override
    public <V> DependencyMatrix<Set<V>> condense(DependencyMatrix<V> source) {
        // TODO: we are wrapping and unwrapping here, which is not performance optimal, only a quick solution.
        if (!(source instanceof SimpleDependencyMatrix)) {
            throw new UnsupportedOperationException();
        }
        SimpleDependencyMatrix<V> simple = (SimpleDependencyMatrix)source;
        // Only SimpleDependencyMatrix input is handled: it is wrapped as a bidirectional matrix
        // and passed to the overload below, whose result is returned as a plain DependencyMatrix.
        return condense(SimpleBidiDependencyMatrix.from(simple));
    }

    @Override
    public <V> BidiDependencyMatrix<Set<V>> condense(BidiDependencyMatrix<V> source) {
        // this is the original traversal, which will be used to retrieve topological order
        DependencyMatrixTraversal traversal = DependencyMatrixTraversal.of(source);
         
        // topological order is obtained by reverse finishing order
        TIntStack order = new TIntArrayStack();
        
        traversal.traverseAll(new AbstractDependencyMatrixTraversalVisitor<V>() {
            @Override
            public TraversalVisitResult visitExit(int index, V name) {
                // Pushing on exit leaves the vertex that finished last on top, so the pops below
                // come in reverse finishing order.
                order.push(index);
                return TraversalVisitResult.CONTINUE;
            }
        });
        
        
        // this is the reverse traversal.
        traversal = DependencyMatrixTraversal.ofReverse(source);
        
        // this is the result
        List<TIntSet> strongComponents = new ArrayList<>();
        // this is used temporarily during traversal to keep track of the mapping of a index to its component
        final TIntObjectMap<TIntSet> componentMap = new TIntObjectHashMap();

        while (order.size() > 0) {
            // The same reverse traversal object serves every root, so isUnopen tells whether an
            // earlier component has already claimed this vertex.
            int root = order.pop();
            // as in the topological order, if a vertex is not yet visited as part of a component, it will form its own component.
            if (traversal.isUnopen(root)) {
                TIntSet component = new TIntHashSet();
                traversal.traverse(root, new AbstractDependencyMatrixTraversalVisitor<V>() {
                    @Override
                    public TraversalVisitResult visitEnter(int index, V name) {
                        // Every vertex reached from the root in the reversed graph joins this
                        // component; componentMap later lets the edge pass find a vertex's
                        // component directly.
                        component.add(index);
                        componentMap.put(index, component);
                        return TraversalVisitResult.CONTINUE;
                    }
                });
                // A component's position in this list becomes its variable index in the condensed
                // matrix.
                strongComponents.add(component);
            }
        }
        
        // build the new matrix
        UnorderedDependencyMatrixBuilder<Set<V>> builder = new UnorderedDependencyMatrixBuilder<>(strongComponents.size(), weightMerger);
        // All source dependency types are registered, even a type whose edges all fall inside
        // single components.
        for(DependencyType depType : source.getDependencyTypes()) {
            builder.addDependencyType(depType);
        }
        // Keyed by the component set itself; components are non-empty and disjoint, so no two keys
        // are equal.
        TObjectIntMap<TIntSet> indexMap = new TObjectIntHashMap<>();
        int index = 0;
        for (TIntSet sc : strongComponents) {
            Set<V> vars = new HashSet<>();
            // The condensed variable is the set of the original variables of the component's
            // members.
            sc.forEach(i -> vars.add(source.getVariable(i)));
            builder.addVariable(vars);
            indexMap.put(sc, index++);
        }
        
        TIntIterator rowIter = DependencyMatrixTraversal.indexIteratorFor(source);
        while(rowIter.hasNext()) {
            int row = rowIter.next();
            int from = indexMap.get(componentMap.get(row));
            for(Location pos : source.get(row)) {
                int to = indexMap.get(componentMap.get(pos.getColumn()));
                // Example: with edges a→b, b→a and b→c, say a and b form component 0 and c forms
                // component 1; a→b and b→a map to 0→0 and are skipped, while b→c becomes 0→1.
                if (from != to) {
                    Collection<Dependency<V>> deps = source.get(pos);
                    for(Dependency dep : deps) {
                        // Each dependency is forwarded on its own, so several source cells between
                        // the same two components all feed one condensed cell.
                        builder.addDependency(from, to, dep.getType(), dep.getWeight());
                    }
                }
            }
        }
        // The built matrix is wrapped again so callers get the bidirectional view.
        return SimpleBidiDependencyMatrix.from(builder.build());
    }
}

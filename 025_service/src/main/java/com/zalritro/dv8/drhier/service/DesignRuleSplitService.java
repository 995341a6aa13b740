/*
 * Picks the matrix variables that belong with a given set of design-rule names and returns the
 * matrix filtered to them. split keeps only the rule names present in the matrix, then clusters
 * the matrix with the recursive hierarchy service with conceptual-module merging on. It widens the
 * rule set with neighbors of the rules and with whole clustering groups that touch them, maps the
 * names back to indices, and filters through the filter service. Both services must be set through
 * their setters before split is called.
 */
package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFilterService;
import com.zalritro.dv8.matrix.internal.SimpleBidiDependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrix;
import com.zalritro.dv8.util.Location;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public  class DesignRuleSplitService {

	private DependencyMatrixFilterService<String> filterService;
	private RecursiveHierarchyService hierarchyService;
		
	/**
	 * @param filterService the filterService to set
	 */
	public void setFilterService(
			DependencyMatrixFilterService<String> filterService) {
		this.filterService = filterService;
	}
	/**
	 * @param hierarchyService the hierarchyService to set
	 */
	public void setHierarchyService(RecursiveHierarchyService hierarchyService) {
		this.hierarchyService = hierarchyService;
	}
	/**
	 * Splitting a given matrix using the input set of design rules.
	 */
	public DependencyMatrix<String> split(DependencyMatrix<String> matrix, Set<String> systems){
		TIntCollection vars = process(matrix, systems);
		// vars holds indices into matrix.getVariables() in ascending order.
		return filterService.filterByVariables(matrix, vars);
	}
	
	/**
	 * Given a dependency matrix and a set of design rule items, the method processes
	 * the matrix and return the IDs of the variables for the splitted matrix.
	 */
	private TIntCollection process(DependencyMatrix<String> matrix, Set<String> rules){
		// getSplitSystems casts the matrix to SimpleDependencyMatrix, so other implementations are
		// rejected here first.
		if (!(matrix instanceof SimpleDependencyMatrix)) {
			throw new UnsupportedOperationException();
		}
		// Copies the set so the caller's set is left unchanged, and drops names the matrix lacks;
		// with none left, the result has no variables and no clustering is run.
		rules = new HashSet<String>(rules);
		rules.retainAll(matrix.getVariables());
		if(rules.isEmpty()){
			return new TIntArrayList();
		}		
		RecursiveHierarchyServiceOptions opts = new RecursiveHierarchyServiceOptions();
		opts.setMergingConceptualModules(true);
		
		// Calls the plain-matrix compute, which converts the matrix to bidirectional form itself.
		Clustering cluster = ((AbstractHierarchyService<RecursiveHierarchyServiceOptions>) hierarchyService).compute(opts, matrix);
		
		return (process(matrix, cluster, rules));
	}
	
	/**
	 * Processing the clustering result to construct the cluster matrix and split the system items
	 * @return the IDs of the variables for the splitted matrix
	 */
	public TIntCollection process(DependencyMatrix<String> matrix, Clustering cluster, Set<String> splitRules){
		TIntList includedVariables = new TIntArrayList();
		
		Set<String> systems = getSplitSystems(matrix, splitRules, cluster);
		
		List<String> variables = matrix.getVariables();
		for (int i=0; i<variables.size(); i++){
			if(systems.contains(variables.get(i))){
				includedVariables.add(i);
			}
		}
		return includedVariables; 
	}
	
	/**
	 * Widens splitRules in two steps. First it adds, for each rule variable, the names from
	 * getOutgoingNeighbors that are not rules. Then it adds every name in any group that directly
	 * holds items if one of that group's names is already a rule. The second step sees the names
	 * from the first, but it runs only once, so widening is not repeated.
	 */
	private Set<String> getSplitSystems(DependencyMatrix<String> matrix, Set<String> splitRules, Clustering cluster){
		Set<String> itemsToKeep = new HashSet<String>();
		final SimpleBidiDependencyMatrix<String> bidiMatrix = SimpleBidiDependencyMatrix.from((SimpleDependencyMatrix<String>)matrix);
		List<String> variables = matrix.getVariables();
		// checking system items in lower layer
		for(int i=0; i<variables.size(); i++){
			if(splitRules.contains(variables.get(i))){
				Set<String> add = new HashSet<String>();
				add.addAll(getOutgoingNeighbors(bidiMatrix, i));
				add.removeAll(splitRules);
				// Drops null, which appears if getVariable returns null for some index.
				add.remove(null);
				itemsToKeep.addAll(add);
			}
		}
		splitRules.addAll(itemsToKeep);
		List<ClusterGroup> candidates = getReclusterCandidate(cluster); 
		// re-computing the split rules to include re-cluster candidates
		for(ClusterGroup oneCandidate : candidates){
			for(String it : getItemChildrenNames(oneCandidate)){
				if(splitRules.contains(it)){
					itemsToKeep.addAll(getItemChildrenNames(oneCandidate));
					break;
				}
			}
		}
		splitRules.addAll(itemsToKeep);
		
		return splitRules;
	}
	
	/**
	 * Returns the names at the column of each of the item's incoming cells, with duplicates
	 * removed.
	 */
	Set<String> getOutgoingNeighbors(SimpleBidiDependencyMatrix<String> matrix, int itemIndex){
		Set<String> outgoing = new HashSet<String>(); 
		for(Location l: matrix.getIncoming(itemIndex))
			outgoing.add(matrix.getVariable(l.getColumn()));
		return outgoing;
	}
	
	/**
	 * Returns the distinct direct parents of all items, in first-seen order; each contains check
	 * is a linear scan.
	 */
	List<ClusterGroup> getReclusterCandidate(Clustering c){
		List<ClusterGroup> ret = new ArrayList<ClusterGroup>();
		List<ClusterItem> items = getItemChildren(c);
		for(ClusterItem item: items)
			if(item.getParent()!=null && !ret.contains(item.getParent()))
				ret.add(item.getParent());
		return ret;
	}
	
	List<ClusterItem> getItemChildren(Clustering c){
		List<ClusterItem> res = new ArrayList<ClusterItem>();
		List<ClusterComponent> items = c.getChildren();
		for(ClusterComponent item: items)
			res.addAll(getItemChildren(item));
		return res;
	}
	
	/**
	 * Flattens depth-first: an item yields itself, a group yields all items below it, and null or
	 * other component kinds yield nothing.
	 */
	List<ClusterItem> getItemChildren(ClusterComponent item){
		List<ClusterItem> res = new ArrayList<ClusterItem>();
		if(item!=null){
			if(item instanceof ClusterItem){
				res.add((ClusterItem)item);
				return res;
			}
			if(item instanceof ClusterGroup){
				for(ClusterComponent cc: (ClusterGroup)item )
					res.addAll(getItemChildren(cc));
				return res;
			}
		}
		return res;
	}
	
	/**
	 * Same walk as getItemChildren but collects item names, so a name can repeat if it occurs in
	 * several items.
	 */
	List<String> getItemChildrenNames(ClusterComponent item){
		List<String> res = new ArrayList<String>();
		if(item!=null){
			if(item instanceof ClusterItem){
				res.add(((ClusterItem)item).getName());
				return res;
			}
			if(item instanceof ClusterGroup){
				for(ClusterComponent cc: (ClusterGroup)item )
					res.addAll(getItemChildrenNames(cc));
				return res;
			}
		}
		return res;
	}
	
	
	

}

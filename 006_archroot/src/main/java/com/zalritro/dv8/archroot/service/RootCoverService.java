/*
 * Greedy set cover over dependency spaces, each a matrix keyed by its leading file: every round
 * picks the space whose variables hit the most still-uncovered targets, records its ratios, then
 * removes those targets and the space. Spaces with more than 200 variables are never picked. The
 * loop stops when no space hits a remaining target, accumulated coverage reaches the requested
 * fraction, or no spaces remain; the caller's targets set and spaceA map are both changed in
 * place.
 */
package com.zalritro.dv8.archroot.service;

import com.zalritro.dv8.archroot.model.RootIndexElement;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.DependencyMatrix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.archroot")
public class RootCoverService {
	private static final int MAX_ROOT_SIZE = 200;

	public List<RootIndexElement> findRoot(Set<String> targets, Map<String, DependencyMatrix<String>> spaceA, double percentage) {
		// A copy keeps the full target set, because targetToCover below is the caller's own set
		// and shrinks each round.
		Set<String> originalTargetToCover = new HashSet<String>();
		originalTargetToCover.addAll(targets);
		int targetsize = originalTargetToCover.size();
		List<RootIndexElement> archRootIndex = new ArrayList<RootIndexElement>();
		Set<String> targetToCover = targets;
		boolean finishTag = false;
		
		while (!finishTag) {
			RootIndexElement maxCoverageSpace = findMaxCoverageSpace(spaceA, targetToCover);
			if (maxCoverageSpace != null) {
				// Ratios use the original targets before cleanUp, while cover-up-to comes after it
				// so it counts only what is still uncovered.
				updateInfo(maxCoverageSpace, originalTargetToCover);
				// Clean up
				cleanUp(maxCoverageSpace.getLeadingFile(), targetToCover, spaceA);
				updateCoverUpTo(maxCoverageSpace, targetToCover, targetsize);
				
				// adding a maximum coverage space
				archRootIndex.add(maxCoverageSpace);
			}
			finishTag = validateFinish(maxCoverageSpace, percentage, spaceA);
		}
		
		return archRootIndex;
	}
	
	private void updateCoverUpTo(RootIndexElement maxCoverageSpace, Set<String> targetToCover, int targetSize) {
		double itemsLeft = targetToCover.size();
		double itemsTotal = targetSize;
		// Example: with 10 targets and 6 still uncovered after this root, cover is 1 - 6/10 = 0.4;
		// an empty target set never gets here, since findMaxCoverageSpace then returns null.
		double cover = 1- itemsLeft / itemsTotal;
		maxCoverageSpace.setAccumCoverUpTo(cover);
	}
	
	private void updateInfo(RootIndexElement maxCoverageSpace, Set<String> originalTargetToCover) {
		Set<String> space = new HashSet<String>();
		space.addAll(maxCoverageSpace.getItems());
		space.retainAll(originalTargetToCover);
		double intersectionSize = space.size();
		double originalTargetSize = originalTargetToCover.size();
		double spaceSize =  maxCoverageSpace.getSize();
		// Example: a space of 5 items, 4 of them among 10 original targets, gives 0.8 here and 0.4
		// below; spaceSize is at least 1 because the space was picked for hitting a target.
		maxCoverageSpace.setPercentageInTargetSpace(intersectionSize / spaceSize);
		maxCoverageSpace.setTargetSpaceCoverage(intersectionSize / originalTargetSize);
	}
	
	private void cleanUp(String leadingFile, Set<String> targetToCover, Map<String, DependencyMatrix<String>> spaceA) {
		// Clean up
		List<String> vars = spaceA.get(leadingFile).getVariables();
		targetToCover.removeAll(vars);
		spaceA.remove(leadingFile);
	}
	
	private RootIndexElement findMaxCoverageSpace(Map<String, DependencyMatrix<String>> spaceA, Set<String> target) {
		int maxCover = 0;
		String maxLeadingFile = "";
		Set<String> maxSpace = null;
		DependencyMatrix<String> maxMatrix = null;
		for(Map.Entry<String, DependencyMatrix<String>> entry : spaceA.entrySet()) {
			String leadingFile = entry.getKey();
			DependencyMatrix<String> matrix = entry.getValue();
	
			List<String> depVariables = matrix.getVariables();
			Set<String> space = new HashSet<String>();
			space.addAll(depVariables);
			if (space.size() > MAX_ROOT_SIZE) {
				continue;
			}
			space.retainAll(target);
			int size = space.size(); 
			// Strict comparison keeps the earliest entry in the map's iteration order on ties.
			if (size > maxCover) {
				maxCover = size;
				maxLeadingFile = leadingFile;
				maxSpace = new HashSet<String>();
				// Stores every variable of the space, not only the ones that hit targets.
				maxSpace.addAll(depVariables);
				maxMatrix = spaceA.get(leadingFile);
			}
		}
		if (maxCover > 0) {
			RootIndexElement rootIndexElement = new RootIndexElement();
			rootIndexElement.setLeadingFile(maxLeadingFile);
			rootIndexElement.setItems(maxSpace);
			rootIndexElement.setMatrix(maxMatrix);
			return rootIndexElement;
		} else {
			// There is no more coverage space.
			return null;
		}
	}
	
	private boolean validateFinish(RootIndexElement maxCoverageSpace, double percentage, Map<String, DependencyMatrix<String>> spaceA) {
		// finish already
		if (maxCoverageSpace == null) {
			return true;
		}
		// Accumulated coverage is a 0-to-1 fraction, so a percentage of 0.8 stops once 80% of the
		// targets are covered.
		if (maxCoverageSpace.getAccumCoverUpTo() >= percentage) {
			return true;
		}
		if (spaceA.size() == 0) {
			return true;
		}
		return false;
	}
}

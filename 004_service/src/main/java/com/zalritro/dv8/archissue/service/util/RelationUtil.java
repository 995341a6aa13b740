package com.zalritro.dv8.archissue.service.util;

import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyTypeFamily;

import java.util.Collection;
import java.util.Set;

public final class RelationUtil {
	/**
	 * Names are compared with the dependency type name ignoring case, so "call" and "CALL" both
	 * match.
	 */
	private static enum DependTypeName {
		CALL("Call"), USE("Use");

		private String typeName;

		private DependTypeName(String type) {
			this.typeName = type;
		}

		public static boolean existDepName(String name) {
			for (DependTypeName dtName : values()) {
				if (dtName.typeName.equalsIgnoreCase(name)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Inheritance names include access forms. Multi-word names such as "Virtual Public" need the
	 * space and word order exactly, with case ignored.
	 */
	private static enum InheritTypeName {
		EXTEND("Extend"), REALIZE("Realize"), IMPLEMENT("Implement"), BASE("Base"), INHERIT("Inherit"),
		PUBLIC("Public"), PRIVATE("Private"), PROTECTED("Protected"), V_PUBLIC("Virtual Public"),
		V_PRIVATE("Virtual Private"), V_PROTECTED("Virtual Protected");

		private String typeName;

		private InheritTypeName(String typ) {
			this.typeName = typ;
		}

		public static boolean existInheritName(String name) {
			for (InheritTypeName dtName : values()) {
				if (dtName.typeName.equalsIgnoreCase(name)) {
					return true;
				}
			}
			return false;
		}
	}

	private RelationUtil() {
	}

	/**
	 * This function checks if a collection of dependencies contain an inheritance
	 * dependency.
	 */
	public static boolean hasFilteredInherit(Collection<Dependency<String>> deps) {
		for (Dependency<String> dep : deps) {
			// A null type name never matches, because equalsIgnoreCase(null) is false.
			if (InheritTypeName.existInheritName(dep.getType().getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This function checks if a collection of dependencies has one or more
	 * call or use dependencies.
	 */
	public static boolean hasFilteredDepend(Collection<Dependency<String>> dependencies) {
		for (Dependency<String> dependency : dependencies) {
			if (DependTypeName.existDepName(dependency.getType().getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the type name is lower-cased, so customizedDepends must hold lower-case entries.
	 * Lower-casing uses the default locale.
	 */
	public static boolean hasCustomizedDepend(Set<String> customizedDepends, Collection<Dependency<String>> dependencies) {
		return dependencies.stream()
				.anyMatch(dependency -> customizedDepends.contains(dependency.getType().getName().toLowerCase()));
	}
	/**
	 * This function checks if a collection of dependencies holds at least one
	 * historical dependency reaching the threshold and no structural dependency.
	 * Historical dependencies below the threshold are ignored.
	 */
	public static boolean onlyHistoryDep(Collection<Dependency<String>> deps, int cochangeThr) {
		// An empty collection, or one holding only low-weight history, yields false.
		boolean onlyHistoryDep = false;

		for (Dependency<String> dep : deps) {
			// Historical dependencies below the threshold are skipped and cannot change the
			// result.
			if (DependencyTypeFamily.isHistorical(dep) && dep.getWeight() < cochangeThr) {
				continue;
			}
			if (DependencyTypeFamily.isHistorical(dep) && dep.getWeight() >= cochangeThr) {
				onlyHistoryDep = true;
			} 
			else {
				onlyHistoryDep = false;
				return onlyHistoryDep;
			} 
		}
		return onlyHistoryDep;
	}

	/**
	 * This function checks if a collection of dependencies has a historical dependency
	 * reaching the threshold.
	 */
	public static boolean hasHistoryDep(Collection<Dependency<String>> deps, int cochangeThr) {
		
		// The threshold is inclusive: a weight equal to cochangeThr counts.
		for (Dependency<String> dep : deps) {
			if(DependencyTypeFamily.isHistorical(dep) && dep.getWeight()>=cochangeThr ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This function checks if a collection of dependencies has a structural dependency.
	 */
	public static boolean hasStructDep(Collection<Dependency<String>> deps) {
		for (Dependency<String> dep : deps) {
			if (DependencyTypeFamily.isStructural(dep)) {
				return true;
			}
		}
		return false;
	}

}

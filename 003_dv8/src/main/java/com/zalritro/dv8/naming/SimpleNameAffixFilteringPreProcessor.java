/*
 * Keeps a name only when it matches the configured prefixes and suffixes, and returns null to
 * reject it. In the default OR mode one matching affix is enough. After setMatchAll(true), every
 * prefix and every suffix must match. With no filters at all, OR mode rejects every name and AND
 * mode accepts every name.
 */
package com.zalritro.dv8.naming;

import com.zalritro.dv8.DeviateException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BinaryOperator;

public class SimpleNameAffixFilteringPreProcessor extends AbstractOrdered implements NamePreProcessor {

	private boolean matchAll = false;
	private BinaryOperator<Boolean> matchCombiner = Boolean::logicalOr;
	private final List<String> prefixFilters = new ArrayList<>();
	private final List<String> suffixFilters = new ArrayList<>();

	public void setMatchAll(boolean matchAll) {
		this.matchAll = matchAll;
		matchCombiner = matchAll ? Boolean::logicalAnd : Boolean::logicalOr;
	}

	public void setPrefix(String prefix) {
		prefixFilters.add(prefix);
	}

	public void setPrefixes(Collection<String> prefices) {
		prefixFilters.addAll(prefices);
	}

	public void setSuffix(String suffix) {
		suffixFilters.add(suffix);
	}

	public void setSuffixes(Collection<String> suffices) {
		suffixFilters.addAll(suffices);
	}

	@Override
	public String preProcess(String name) throws DeviateException {
		// Starts from the identity of the combiner: true for AND and false for OR.
		boolean valid = matchAll;
		for (String prefix : prefixFilters) {
			if (!name.startsWith(prefix)) {
				valid = matchCombiner.apply(valid, false);
				continue;
			}
			valid = matchCombiner.apply(valid, true);
			// In OR mode the first matching prefix settles the result.
			if (!matchAll)
				break;
		}
		// Suffixes are checked only if the prefix stage left valid equal to matchAll. That means
		// all prefixes matched in AND mode, or none matched in OR mode. For example, in OR mode
		// with prefix "com." and the name "com.a", valid becomes true and the suffixes are
		// skipped.
		if (valid == matchAll) {
			for (String suffix : suffixFilters) {
				if (name.endsWith(suffix)) {
					valid = matchCombiner.apply(valid, true);
					if (!matchAll)
						break;
				} else {
					valid = matchCombiner.apply(valid, false);
				}
			}
		}
		return valid ? name : null;
	}

	@Override
	public String toString() {
		return String.format("[pre-process-affix-filter:%s %s %s]", matchAll ? "and" : "or", prefixFilters, suffixFilters);
	}

}

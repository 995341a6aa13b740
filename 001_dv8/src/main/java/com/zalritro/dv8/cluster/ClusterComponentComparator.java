package com.zalritro.dv8.cluster;

import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Order: null first, then items before groups. Items compare by name; groups by name, then child
 * count, then children pairwise in list order.
 */
public class ClusterComponentComparator implements Comparator<ClusterComponent> {

	@Override
	@SuppressWarnings("squid:S2200")
	public int compare(ClusterComponent obj1, ClusterComponent obj2) {
		if (obj1 == obj2) {
			return 0;
		}

		if (obj1 == null) {
			return -1;
		}

		if (obj2 == null) {
			return 1;
		}

		// Each visitor is stateful and used for one comparison only, since compareChildren
		// reassigns 'first' while descending.
		ComparisonVisitor visitor = new ComparisonVisitor( obj1 );
		// The visitor compares obj1 against whatever type obj2 turns out to be
		obj2.accept( visitor );
		return visitor.getResult();
	}

	private static final class ComparisonVisitor implements ClusterVisitor {

		private ClusterComponent first;

		private int result;

		ComparisonVisitor(ClusterComponent obj) {
			this.first = obj;
			this.result = 0;
		}

		public int getResult() {
			return this.result;
		}

		@Override
		public void visit(ClusterGroup second) {
			// 'first' and 'second' refer to the same instance
			if (this.first == second) {
				return;
			}

			// [first is item, second is group]
			if (!( first instanceof ClusterGroup )) {
				this.result = -1;
				return;
			}

			// [both are groups]
			this.result = ObjectUtils.compare( first.getName(), second.getName() );
			if (this.result != 0) {
				return;
			}

			ClusterGroup firstGroup = (ClusterGroup) this.first;
			// Sizes are compared first, so equal sizes guarantee secondIter.next() never runs out
			// in compareChildren.
			this.result = Integer.compare( firstGroup.size(), second.size() );
			if (this.result != 0) {
				return;
			}

			compareChildren( firstGroup, second );
		}

		private void compareChildren(ClusterGroup firstGroup, ClusterGroup second) {
			Iterator<ClusterComponent> firstIter = firstGroup.iterator();
			Iterator<ClusterComponent> secondIter = second.iterator();

			while (firstIter.hasNext()) {
				// 'first' is not restored after the loop; only 'result' matters once the
				// comparison ends.
				this.first = firstIter.next();

				// the result of this call will either be zero or non-zero, which are the final results
				// of the parent 'visit' method
				secondIter.next().accept( this );

				// If the child 'visits' on either side hits a case where 'this.result' != 0,
				// then that result is the final result

				if (this.result != 0) {
					break;
				}
			}
		}

		@Override
		public void visit(ClusterItem second) {
			// 'first' and 'second' refer to the same instance
			if (this.first == second) {
				return;
			}

			// [both are items]
			if (first instanceof ClusterItem) {
				// Two items are equal in this ordering when their names are equal.
				this.result = ObjectUtils.compare( first.getName(), second.getName() );
				return;
			}

			// [first is group, second is item]
			this.result = 1;
		}
	}
}

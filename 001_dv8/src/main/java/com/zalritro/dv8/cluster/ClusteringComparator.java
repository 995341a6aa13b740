/*
 * Orders clusterings by child count, then by name, then child by child using the component
 * comparator, with null first.
 */
package com.zalritro.dv8.cluster;

import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.lang3.ObjectUtils;

public class ClusteringComparator implements Comparator<Clustering> {

    private final ClusterComponentComparator comparator = new ClusterComponentComparator();

    @Override
    public int compare(Clustering a, Clustering b) {

        if (a == b)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;

        // Size decides first, so 2 children sort before 3 whatever the names; a null name sorts
        // before any non-null name.
        int result = Integer.compare(a.size(), b.size());
        if (result == 0)
            result = ObjectUtils.compare(a.getName(), b.getName());
        if (result != 0)
            return result;
        return compareChildren(a, b);
    }

    /**
     * The sizes are equal when this runs, so both iterators run out together; the first pair that
     * differs decides the order, and 0 means every pair compared equal.
     */
    private int compareChildren(Clustering a, Clustering b) {

        int result = 0;
        Iterator<ClusterComponent> firstIter = a.iterator();
        Iterator<ClusterComponent> secondIter = b.iterator();
        while (firstIter.hasNext()) {
            result = this.comparator.compare(firstIter.next(), secondIter.next());
            if (result != 0)
                break;
        }
        return result;
    }
}

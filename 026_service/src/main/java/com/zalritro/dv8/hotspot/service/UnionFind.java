package com.zalritro.dv8.hotspot.service;

/**
 * Disjoint sets of the indices 0..n-1. Union relabels the whole set (quick-find), so after any
 * unions parents[i] is already the representative of i's set.
 */
class UnionFind {

    final int[] parents;

    UnionFind(int n) {
        parents = new int[n];
        for (int i = 0; i < n; i++) {
            parents[i] = i;
        }
    }

    void union(int a, int b) {
        int from = parents[b];
        int to = parents[a];
        if (from == to) {
            return;
        }
        for (int i = 0; i < parents.length; i++) {
            if (parents[i] == from) {
                parents[i] = to;
            }
        }
    }
}

/*
 * Tree node that keeps its children in a list and holds a depth number set from outside. Nothing
 * here computes the depth from the tree's shape.
 */
package com.zalritro.dv8.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mutable ordered tree node holding a value; iterates over its direct children in insertion order.
 */
public class TreeNode<T> implements Iterable<TreeNode<T>>, Depth {

    private final List<TreeNode<T>> children = new ArrayList<>();
    private T value;
    /**
     * The depth stays 0 until setDepth is called, and add does not update it for the child.
     */
    private int depth;

    public TreeNode(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public void add(TreeNode<T> child) {
        children.add(child);
    }

    @Override
    public Iterator<TreeNode<T>> iterator() {
        return children.iterator();
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public void setDepth(int depth) {
        this.depth = depth;
    }
}

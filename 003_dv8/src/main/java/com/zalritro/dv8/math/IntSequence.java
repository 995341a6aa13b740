/*
 * An endless int iterator; implementers supply next, as a lambda if they wish.
 */
package com.zalritro.dv8.math;

import gnu.trove.iterator.TIntIterator;

/**
 * A sequence of numbers.
 */
@FunctionalInterface
public interface IntSequence extends TIntIterator
{
    @Override
    default boolean hasNext()
    {
        // Never reports an end, so callers must bound their own loops.
        return true;
    }

    @Override
    default void remove()
    {
        throw new java.lang.UnsupportedOperationException();
    }
}

/*
 * Shifts every value of a wrapped sequence by a fixed offset.
 */
package com.zalritro.dv8.math;

public class OffsetIntSequence implements IntSequence
{
    final private IntSequence seq;
    final private int offset;

    public OffsetIntSequence(IntSequence seq, int offset)
    {
        this.seq = seq;
        this.offset = offset;
    }

    @Override
    public int next()
    {
        // Advances the wrapped sequence, which stays shared with anyone else holding it.
        return seq.next() + offset;
    }
}

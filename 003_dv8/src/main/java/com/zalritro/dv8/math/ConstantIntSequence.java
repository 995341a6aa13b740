/*
 * Yields the same value from every call to next, without end.
 */
package com.zalritro.dv8.math;

public class ConstantIntSequence implements IntSequence
{
    private final int value;

    public ConstantIntSequence(int value)
    {
        this.value = value;
    }

    public int next()
    {
        return value;
    }
}

/*
 * Returns 2^index − 1 from each next call, then raises index by one.
 */
package com.zalritro.dv8.math;

/**
 * The first couple of Mersenne numbers: 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023,
 */
public class MersenneSequence implements IntSequence
{
    private int index;

    public MersenneSequence()
    {
        // Starting at index 1 gives 1, 3, 7, 15.
        this(1);
    }

    public MersenneSequence(int start)
    {
        // For example, start 3 makes the first two calls return 7 and 15.
        index = start;
    }

    @Override
    public int next()
    {
        int result =  (1 << index) - 1;
        index++;
        return result;
    }
}

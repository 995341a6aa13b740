/*
 * Generates Fibonacci numbers one at a time from two running terms, previous and current, each
 * next call returning their sum. A start index seeds both terms through the closed form.
 */
package com.zalritro.dv8.math;

/**
 * The first couple of Fibonacci numbers: 0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610
 *
 */
public class FibonacciSequence implements IntSequence
{
    private static final double SQRT_5 = Math.sqrt(5);

    private int previous;
    private int current;

    public FibonacciSequence()
    {
        previous = 0;
        current = 1;
    }

    /**
     * Seeds previous = F(start - 1) and current = F(start), so the first next returns F(start +
     * 1); for start 5 that is 3 + 5 = 8.
     */
    public FibonacciSequence(int start)
    {
        this.previous = compute(start - 1);
        this.current = compute(start);
    }

    /**
     * Binet's formula in doubles, ((1+√5)^i − (1−√5)^i) / (2^i·√5), rounded to the nearest int.
     */
    private int compute(int i)
    {
        // Closed form: compute(2) = 4·sqrt(5) / (sqrt(5)·4) = 1.
        double fib = Math.pow(1+SQRT_5, i) - Math.pow(1-SQRT_5, i);
        fib /=  (SQRT_5 * (1L << i));
        return (int)Math.round(fib);
    }

    @Override
    public int next()
    {
        // With the default seeds 0 and 1 the calls return 1, 2, 3, 5, 8 in turn.
        int result = previous + current;
        previous = current;
        current = result;
        return result;
    }
}

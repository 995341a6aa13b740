/*
 * Evaluates a polynomial at successive integer indices, one index per next call.
 */
package com.zalritro.dv8.math;

public class PolynomialIntSequence implements IntSequence
{
    final private int[] coefficients;
    private int index;

    public PolynomialIntSequence(int[] coeffs)
    {
        this(1, coeffs);
    }

    public PolynomialIntSequence(int startIndex, int[] coeffs)
    {
        // The copy keeps later changes to the caller's array out of this sequence.
        coefficients = new int[coeffs.length];
        System.arraycopy(coeffs, 0, coefficients, 0, coeffs.length);
        index = startIndex;
    }

    /**
     * For coefficients {1, 0, 1} and start 1 the calls return 2, 5, 10.
     */
    @Override
    public int next()
    {
        // Sum of coefficients[i] * index^i
        double value = 0.0;
        for (int i = 0; i < coefficients.length; ++i) {
            // Zero terms are skipped, which saves a Math.pow call.
            if (coefficients[i] != 0) {
                value += coefficients[i] * Math.pow(index, i);
            }
        }
        ++index;
        // The sum is built in a double and rounded only at the end.
        return (int)Math.round(value);
    }
}

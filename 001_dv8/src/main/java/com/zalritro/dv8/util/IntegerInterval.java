/*
 * Stores two fixed bounds and tests membership against them.
 */
package com.zalritro.dv8.util;

/**
 * Half-open interval of integers, from start (inclusive) to end (exclusive).
 */
public class IntegerInterval {

    private final int start;
    private final int end;

    public IntegerInterval(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * With start 2 and end 5, the values 2, 3 and 4 are contained and 5 is not. When end is at
     * most start, no value is contained.
     */
    public boolean contains(int value) {
        return start <= value && value < end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + ")";
    }
}

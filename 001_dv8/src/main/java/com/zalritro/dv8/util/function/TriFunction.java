package com.zalritro.dv8.util.function;

/**
 * Function of three arguments.
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {

    R apply(A a, B b, C c);
}

/*
 * Runtime-retained annotation for types. It carries an optional value and feature names, all
 * defaulting to empty.
 */
package com.zalritro.dv8.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Licensed {
    String value() default "";
    String feature() default "";
    String[] features() default {};
}

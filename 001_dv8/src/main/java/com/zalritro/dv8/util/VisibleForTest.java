package com.zalritro.dv8.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Applies visibility-specific annotation for test classes having less restrictive accessibility requirements to
 * enable testing.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface VisibleForTest {
  /**
   * Gets comment, reason, for test-specific access needed.
   *
   * @return reason for allowing one or more members to have package, protected, or public access.
   */
  String comment() default "";
}

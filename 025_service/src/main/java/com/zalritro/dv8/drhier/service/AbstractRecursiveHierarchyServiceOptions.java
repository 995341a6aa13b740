/*
 * Mutable settings for recursive hierarchy services. They add a recursion depth limit, a minimum
 * module size, a timeout, and the names for isolated and control module groups to the inherited
 * merging flag. They also hold an optional predicate over filtered submatrices. The timeout and
 * predicate getters are package-private, so only code in this package reads them.
 */
package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.matrix.FilteredBidiDependencyMatrix;

import java.util.function.Predicate;

/**
 * Options applicable for the recursive hierarchy service.
 *
 */
public abstract class AbstractRecursiveHierarchyServiceOptions<V> extends HierarchyServiceOptions {
  public final static int DEFAULT_MIN_MODULE_SIZE = 1;
  /**
   * Thirty minutes, expressed in seconds.
   */
  public final static int DEFAULT_TIMEOUT_SECONDS = 1800;
  
  /**
   * Integer.MAX_VALUE, so depth is unbounded unless it is set.
   */
  private int recursionLimit = Integer.MAX_VALUE;
  private int minModuleSize = DEFAULT_MIN_MODULE_SIZE;
  private int timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
  
  private String isolatedModulesName = "Isolated";
  private String controlModulesName = "Control"; 
  
  /**
   * Null until setRecursionPredicate is called.
   */
  private Predicate<FilteredBidiDependencyMatrix<V>> recursionPredicate;

  public int getRecursionLimit() {
    return recursionLimit;
  }

  public void setRecursionLimit(int recursionLimit) {
    this.recursionLimit = recursionLimit;
  }

  public int getMinModuleSize() {
    return minModuleSize;
  }

  public void setMinModuleSize(int minModuleSize) {
    this.minModuleSize = minModuleSize;
  }

  public String getIsolatedModulesName() {
    return isolatedModulesName;
  }

  public void setIsolatedModulesName(String isolatedModulesName) {
    this.isolatedModulesName = isolatedModulesName;
  }

  public String getControlModulesName() {
    return controlModulesName;
  }

  public void setControlModulesName(String controlModulesName) {
    this.controlModulesName = controlModulesName;
  }

  int getTimeoutSeconds() {
    return timeoutSeconds;
  }

  /**
   * Package-private, unlike the other setters, so callers outside the package keep the default.
   */
  void setTimeoutSeconds(int timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
  }

  Predicate<FilteredBidiDependencyMatrix<V>> getRecursionPredicate() {
    return recursionPredicate;
  }

  public void setRecursionPredicate(Predicate<FilteredBidiDependencyMatrix<V>> recursionPredicate) {
    this.recursionPredicate = recursionPredicate;
  }
}

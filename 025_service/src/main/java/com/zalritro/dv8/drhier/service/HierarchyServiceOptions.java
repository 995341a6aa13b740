package com.zalritro.dv8.drhier.service;

/**
 * Common parameters for hierarchy services.
 * 
 * <p>
 * Default settings for all parameters are false.
 * </p>
 * 
 */
public class HierarchyServiceOptions {
    
  /**
   * When true, modules in a layer that have the same parent set are grouped into one.
   */
  private boolean mergingConceptualModules;

  
  public boolean isMergingConceptualModules() {
    return mergingConceptualModules;
  }
  
  public void setMergingConceptualModules(boolean mergingConceptualModules) {
    this.mergingConceptualModules = mergingConceptualModules;
  }
}

/*
 * Binds the recursive options base class to the String type parameter.
 */
package com.zalritro.dv8.drhier.service;

public class RecursiveHierarchyServiceOptions extends AbstractRecursiveHierarchyServiceOptions<String> {
}

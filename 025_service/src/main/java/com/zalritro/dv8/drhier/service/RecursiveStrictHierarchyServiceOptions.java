/*
 * Binds the recursive options base class to the Set<String> type parameter.
 */
package com.zalritro.dv8.drhier.service;

import java.util.Set;

public class RecursiveStrictHierarchyServiceOptions extends AbstractRecursiveHierarchyServiceOptions<Set<String>> {

}

/*
 * Provides the ordering key that NameProcessors sorts by. The default order is 1, and setOrder
 * does nothing unless an implementor overrides it.
 */
package com.zalritro.dv8.naming;

public interface Ordered {

	int DEFAULT_ORDER = 1;

	default void setOrder(int order) {}

	default int getOrder() {
		return DEFAULT_ORDER;
	}

}

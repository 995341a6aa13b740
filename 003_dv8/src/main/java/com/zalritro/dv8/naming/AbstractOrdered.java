package com.zalritro.dv8.naming;

/**
 * Keeps the order of a name processor, settable as a bean property.
 */
public abstract class AbstractOrdered implements Ordered {

	private int order = DEFAULT_ORDER;

	@Override
	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public int getOrder() {
		return order;
	}

}

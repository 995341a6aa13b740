/*
 * Visitor that copies whichever component accepts it through its copy constructor; read the copy
 * with getResult after each accept.
 */
package com.zalritro.dv8.cluster;

class ClusterComponentCopier implements ClusterVisitor {

	private ClusterComponent result;

	public ClusterComponent getResult() {
		return this.result;
	}

	@Override
	public void visit(ClusterGroup group) {
		this.result = new ClusterGroup( group );
	}

	@Override
	public void visit(ClusterItem item) {
		this.result = new ClusterItem( item );
	}

}

/*
 * Contract for a measure kind exposing a type name and a report header.
 */
package com.zalritro.dv8.console.debtexport.general;

public interface ListType {
	public String getType();
	public String getHeader();
}

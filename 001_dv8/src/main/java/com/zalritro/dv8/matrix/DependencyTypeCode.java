package com.zalritro.dv8.matrix;

/**
 * Represents the type code, as referred by other file attributes.
 */
public enum DependencyTypeCode {
	/**
	 * value holds the string form of this code, which differs from the enum name.
	 */
	DV8_DEPENDENCY("dv8-dependency");
	
	public final String value;
	
	private DependencyTypeCode (String code)
	{
		this.value = code;
	}
}

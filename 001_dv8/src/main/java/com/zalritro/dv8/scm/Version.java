package com.zalritro.dv8.scm;

import java.util.Date;

/**
 * the scm version.
 */
public interface Version {
	
	/**
	 * get version's name.
	 *
	 * @return the name
	 */
	String getName();
	
	/**
	 * get object name.
	 *
	 * @return the object name
	 */
	String getObjectName();
	
	/**
	 * get created time.
	 *
	 * @return created time
	 */
	Date getWhen();

}

/*
 * A single step in the post-processing chain. When NameProcessors runs the chain, a null or empty
 * result stops it and yields "".
 */
package com.zalritro.dv8.naming;

import com.zalritro.dv8.DeviateException;

@FunctionalInterface
public interface NamePostProcessor extends Ordered {

	String postProcess(String originalName) throws DeviateException;

}

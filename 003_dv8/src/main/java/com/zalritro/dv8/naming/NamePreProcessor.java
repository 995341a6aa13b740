/*
 * A single step in the pre-processing chain. When NameProcessors runs the chain, a null or empty
 * result stops it and yields "".
 */
package com.zalritro.dv8.naming;

import com.zalritro.dv8.DeviateException;

@FunctionalInterface
public interface NamePreProcessor extends Ordered {

	String preProcess(String originalName) throws DeviateException;

}

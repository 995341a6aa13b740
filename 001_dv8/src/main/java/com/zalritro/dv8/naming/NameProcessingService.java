package com.zalritro.dv8.naming;

import com.zalritro.dv8.DeviateException;

/**
 * name process for variables.
 */
public interface NameProcessingService {

    /**
     * pre-process variable name.
     *
     * @param variable the variable name
     * @return the result
     * @throws DeviateException exception
     */
    String preProcess(String variable) throws DeviateException;

    /**
     * post-process variable name.
     *
     * @param variable the variable name
     * @return the result
     * @throws DeviateException exception
     */
    String postProcess(String variable) throws DeviateException;

}

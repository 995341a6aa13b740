package com.zalritro.dv8.project;

import com.zalritro.dv8.util.Named;

import java.util.Map;

/**
 * project interface. to get the information easily.
 */
public interface Project extends Named {

    /**
     * get project id.
     *
     * @return the id
     */
    String getId();

    /**
     * get project name.
     *
     * @return the name
     */
    @Override
    String getName();

    /**
     * get project version.
     *
     * @return the version
     */
    String getVersion();

    /**
     * get description.
     *
     * @return the description
     */
    String getDescription();

    /**
     * get all relative matrices.
     *
     * @return matrices
     */
    Map<String, String> getMatrices();

    /**
     * the change cost context file path.
     *
     * @return change cost context file path
     */
    String getChangeCostPath();

}

package com.zalritro.dv8.scm;

import java.nio.file.Path;

/**
 * the scm loader.
 */
public interface ScmLoader {

    /**
     * load scm repository.
     * @param path the path
     * @return the repository
     */
    Repository load(Path path);

    /**
     * valid the path.
     * @param path the path to determine
     * @return true if success
     */
    boolean valid(Path path);
}

package com.zalritro.dv8.project;

import java.nio.file.Path;

/**
 * to load or save project files.
 */
public interface ProjectFileService {

    /**
     * load from path.
     *
     * @param path the path
     * @return project
     */
    Project load(Path path);

    /**
     * save project file with extension.
     *
     * @param project   the project
     * @param originPath the origin path
     * @return the new path
     */
    Path saveWithExtension(Project project, Path originPath);

    /**
     * save project file.
     *
     * @param project the project
     * @param path    the path
     */
    void save(Project project, Path path);
}

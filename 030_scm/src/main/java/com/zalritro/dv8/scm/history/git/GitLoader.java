/*
 * Opens a directory as a Git repository only when it holds a .git entry, returning null when that
 * entry is missing or opening fails, so callers must check for null.
 */
package com.zalritro.dv8.scm.history.git;

import com.zalritro.dv8.scm.Repository;
import com.zalritro.dv8.scm.ScmLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;

public class GitLoader implements ScmLoader {

    @Override
    public Repository load(final Path path) {
        if (!valid(path)) {
            return null;
        }

        try {
            return new GitRepository(Git.open(path.toFile()));
        } catch (IOException e) {
            return null;
        }

    }

    @Override
    public boolean valid(final Path path) {
        // Files.exists is true for a .git file as well as a .git directory.
        return Files.exists(getGitPath(path));
    }

    public Path getGitPath(final Path path) {
        return path.resolve(".git");
    }
}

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
            final Git gitRepo;
            gitRepo = Git.open(path.toFile());
            return new GitRepository(gitRepo);
        } catch (IOException e) {
            return null;
        }

    }

    @Override
    public boolean valid(final Path path) {
        final Path resolve = getGitPath(path);
        // Only existence is checked, so both a .git directory and a .git file pass.
        return Files.exists(resolve);
    }

    public Path getGitPath(final Path path) {
        return path.resolve(".git");
    }
}

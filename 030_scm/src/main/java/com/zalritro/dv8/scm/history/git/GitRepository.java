/*
 * Reads history from a repository already opened through JGit. getVersions turns each tag into a
 * version, dated by the tagger for annotated tags and by the committer for tags on commits.
 * checkout forces a version into a separate working copy. getHistoryEntries walks the commits from
 * HEAD and diffs each one against its first parent, filling one HistoryEntry per commit with
 * lowercased message, committer, zoned date and changed paths.
 */
package com.zalritro.dv8.scm.history.git;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.scm.ErrorCodeRegistry;
import com.zalritro.dv8.scm.Repository;
import com.zalritro.dv8.scm.Version;
import com.zalritro.dv8.scm.history.HistoryEntry;
import com.zalritro.dv8.scm.history.HistoryPath;

import java.io.IOException;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.util.io.DisabledOutputStream;

public class GitRepository implements Repository {

    private static final Logger logger = LogManager.getLogger(GitRepository.class);
    private final Git repo;

    public GitRepository(final Git repo) {
        this.repo = repo;
    }

    @Override
    public List<Version> getVersions() {

        // One RevWalk serves all tags and is closed after the stream has been collected.
        try (final RevWalk revWalk = new RevWalk(repo.getRepository())) {
            final List<Ref> tags = repo.tagList().call();

            return tags.stream().map(tag -> {
                try {
                    // An annotated tag parses to a RevTag and is dated by its tagger. A
                    // lightweight tag points at a commit and is dated by its committer. Any other
                    // object, a missing ident or a read failure gives a version without a date.
                    final RevObject object = revWalk.parseAny(tag.getObjectId());
                    if (object instanceof RevTag) {
                        final PersonIdent tagger = ((RevTag) object).getTaggerIdent();
                        if (Objects.nonNull(tagger)) {
                            return new GitVersion(tag, tagger.getWhen());
                        }
                    } else if (object instanceof RevCommit) {
                        final PersonIdent committer = ((RevCommit) object).getCommitterIdent();
                        if (Objects.nonNull(committer)) {
                            return new GitVersion(tag, committer.getWhen());
                        }

                    }

                } catch (final IOException ex) {
                    // Version without date is always possible
                }
                return new GitVersion(tag);
            }).collect(Collectors.toList());
        } catch (final GitAPIException e) {
            // A failure to list tags is logged and yields an empty list instead of an exception.
            logger.error("Cannot read git tags from codebase.");
            return Collections.emptyList();
        }

    }

    @Override
    public void checkout(final Version version, final Path targetPath) {
        try {
            // The checkout opens the repository at targetPath, not this one, so targetPath must
            // already be a Git working copy that contains the version's object. Forcing the
            // checkout overwrites local changes there.
            try (final Git gitRepo = Git.open(targetPath.toFile())) {

                gitRepo.checkout()
                        .setName(version.getObjectName())
                        .setForced(true).call();
            }
        } catch (final GitAPIException | IOException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.CHECKOUT_ERROR, ex);
        }

    }

    @Override
    public List<HistoryEntry> getHistoryEntries() {

        final List<HistoryEntry> entries = new ArrayList<>();

        // The formatter only scans trees and builds file headers, so its text output is discarded.
        try (DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE);) {

            // scan and toFileHeader need a repository to read objects from, so this must be set
            // before the loop.
            diffFormatter.setRepository(repo.getRepository());

            // Commits come newest first. Each commit is diffed against its first parent.
            final Iterable<RevCommit> commits = repo.log().call();

            for (final RevCommit commit : commits) {
                // A commit without parent is compared with an empty tree, so all of its files
                // count as added.
                entries.add(getCommitEntry(diffFormatter, commit,
                        commit.getParentCount() > 0 ? commit.getParent(0) : null));
            }

        } catch (final GitAPIException | IOException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.READ_GIT_LOG_ERROR, ex);
        }

        return entries;
    }

    /**
     * The caller supplies a formatter whose repository is already set; a null parent compares the
     * commit with an empty tree.
     */
    public HistoryEntry getCommitEntry(final DiffFormatter diffFormatter,
            final RevCommit nextCommit, final RevCommit parentCommit) throws IOException {
        final AbstractTreeIterator oldTree =
                Objects.nonNull(parentCommit) ? getChangeTree(parentCommit) : new EmptyTreeIterator();

        final AbstractTreeIterator newTreeIterator = getChangeTree(nextCommit);

        final HistoryEntry entry = new HistoryEntry();
        entry.setId(nextCommit.getId().getName());
        entry.setMessage(nextCommit.getFullMessage().trim().toLowerCase());

        final PersonIdent committer = nextCommit.getCommitterIdent();
        final Date commitDate = committer.getWhen();
        // The commit instant is placed in the committer's recorded time zone, so the date keeps
        // the offset the commit was made with.
        entry.setDate(OffsetDateTime.ofInstant(commitDate.toInstant(), ZoneId.of(committer.getTimeZone().getID())));

        entry.setCommitter(committer.getName());

        // A merge lists no files, as in git log --numstat: its changes are those of the merged
        // commits, which are entries of their own.
        final List<DiffEntry> diffEntries = nextCommit.getParentCount() > 1
                ? Collections.emptyList() : diffFormatter.scan(oldTree, newTreeIterator);

        for (final DiffEntry diff : diffEntries) {

            final EditList edits = diffFormatter.toFileHeader(diff).toEditList();

            int linesDeleted = 0;
            int linesAdded = 0;

            for (final Edit edit : edits) {

                linesDeleted += edit.getEndA() - edit.getBeginA();
                linesAdded += edit.getEndB() - edit.getBeginB();
            }

            // A deleted file is named by its old path. A rename records both paths with the same
            // counts. Additions, modifications and every other type use the new path.
            switch (diff.getChangeType()) {

            case DELETE:

                entry.add(createHistoryPath(linesAdded, linesDeleted, diff.getOldPath()));

                break;

            case RENAME:

                entry.add(createHistoryPath(linesAdded, linesDeleted, diff.getOldPath()));
                entry.add(createHistoryPath(linesAdded, linesDeleted, diff.getNewPath()));

                break;

            default:

                entry.add(createHistoryPath(linesAdded, linesDeleted, diff.getNewPath()));
                break;

            }
        }

        return entry;
    }

    private AbstractTreeIterator getChangeTree(final ObjectId objectId) {

        try (final RevWalk walk = new RevWalk(repo.getRepository());) {
            final RevCommit commit = walk.parseCommit(objectId);
            final ObjectId treeId = commit.getTree().getId();
            try (final ObjectReader reader = repo.getRepository().newObjectReader();) {
                // The parser loads the tree's bytes when it is built, so it stays usable after the
                // reader is closed.
                return new CanonicalTreeParser(null, reader, treeId);
            }
        } catch (final IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same dot rule as GitLogParser: a path without a dot is marked DIRECTORY.
     */
    private HistoryPath createHistoryPath(final int addLoc, final int delLoc, final String filePath) {
        final HistoryPath path = new HistoryPath();
        path.setType(HistoryPath.Type.FILE);
        if (!filePath.contains(".")) {
            path.setType(HistoryPath.Type.DIRECTORY);
        }
        path.setLinesAdded(addLoc);
        path.setLinesDeleted(delLoc);
        path.setPath(filePath);
        return path;
    }

}

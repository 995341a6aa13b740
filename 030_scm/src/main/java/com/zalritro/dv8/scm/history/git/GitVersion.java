/*
 * Wraps a tag ref as a version. The name is the ref's full name, and the object name is the hex id
 * the ref points at, which for annotated tags is the tag object. The date is null when the
 * one-argument constructor was used.
 */
package com.zalritro.dv8.scm.history.git;

import com.zalritro.dv8.scm.Version;

import java.util.Date;

import org.eclipse.jgit.lib.Ref;

public class GitVersion implements Version {

    private final Ref tag;
    private final Date when;

    public GitVersion(final Ref tag) {
        this.tag = tag;
        this.when = null;
    }

    public GitVersion(final Ref tag, final Date when) {
        this.tag = tag;

        this.when = when;
    }

    @Override
    public String getName() {
        return tag.getName();
    }

    @Override
    public String getObjectName() {
        return tag.getObjectId().getName();
    }

    @Override
    public Date getWhen() {
        return when;
    }
}

package com.zalritro.dv8.scm.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Change statistics of one file: its churn (lines added and deleted), the distinct issue keys and
 * revisions that changed it, in the order first seen, and one child record per change.
 */
public class ModifiedFile {

    private final String filename;
    private int churn;
    private final Set<String> keys = new LinkedHashSet<>();
    private final Set<String> revisions = new LinkedHashSet<>();
    private final List<ModifiedFile> files = new ArrayList<>();

    public ModifiedFile(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public int getChurn() {
        return churn;
    }

    public void addChurn(int lines) {
        churn += lines;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public void addKey(String key) {
        keys.add(key);
    }

    public Set<String> getRevisions() {
        return revisions;
    }

    public void addRevision(String revision) {
        revisions.add(revision);
    }

    public Collection<ModifiedFile> getFiles() {
        return files;
    }

    public void addFile(ModifiedFile file) {
        files.add(file);
    }
}

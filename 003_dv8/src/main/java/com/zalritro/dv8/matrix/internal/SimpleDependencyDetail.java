/*
 * Immutable record of one dependency occurrence between a source file and a target file. It can
 * also hold the specific source and target elements and their line numbers. The two-argument form
 * covers whole files: lines are -1 and the elements are null.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.matrix.DependencyDetail;

public final class SimpleDependencyDetail<T> implements DependencyDetail<T> {

    private final int sourceLine;
    private final int targetLine;
    private final T source;
    private final T target;
    private final T sourceFile;
    private final T targetFile;

    /**
     * Dependency detail with no specific lines; dependency between entire source and target files
     *
     * @param sourceFile Source file
     * @param targetFile Target file
     */
    public SimpleDependencyDetail(T sourceFile, T targetFile) {
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;

        // -1 means no specific line; toString prints it as is, for example "[a:-1 -> b:-1]".
        this.sourceLine = -1;
        this.targetLine = -1;
        this.source = null;
        this.target = null;
    }

    public SimpleDependencyDetail(T sourceFile, T source, int sourceLine, T targetFile, T target, int targetLine) {
        this.sourceFile = sourceFile;
        this.sourceLine = sourceLine;
        this.source = source;

        this.targetLine = targetLine;
        this.target = target;
        this.targetFile = targetFile;
    }

    @Override
    public int getSourceLine() {
        return sourceLine;
    }

    public T getSourceFile() {
        return sourceFile;
    }

    @Override
    public T getSource() {
        return source;
    }

    @Override
    public int getTargetLine() {
        return targetLine;
    }

    @Override
    public T getTarget() {
        return target;
    }

    public T getTargetFile() {
        return targetFile;
    }

    @Override
    public String toString() {
        // Shows files and line numbers only; the source and target elements are omitted.
        return String.format("[%s:%d -> %s:%d]", sourceFile, sourceLine, targetFile, targetLine);
    }
}

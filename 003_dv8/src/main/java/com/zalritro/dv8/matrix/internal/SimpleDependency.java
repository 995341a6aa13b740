package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyDetail;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A dependency may be:<br/>
 * - one instance of an object in some source code, pointing (with or without error)
 * to another instance of another object in the same/other source code.<br/>
 * - one instance of an object in some source code, pointing (with or without error)
 * to another instance of another object in some already compiled library/jar/DLL<br/>
 * - one instance of an object in some source code, pointing (via run-time selection) to
 * another instance of another object in some other source code or some already compiled
 * library/jar/DLL <br/>
 * - one instance of an object in some already compiled library/jar/DLL, pointing
 * to another instance of another object in some source code <br/>
 * - one instance of an object in some already compiled library/jar/DLL, pointing
 * to another instance of another object in some other already compiled library/jar/DLL <br/>
 * - one instance of an object in some already compiled library/jar/DLL, pointing
 * (via run-time selection) to another instance of another object in some source code or
 * some other already compiled library/jar/DLL <br/>
 */
public final class SimpleDependency<T> implements Dependency<T> {

    /**
     * Equality and hashing cover the indices, endpoints, weight and type, but not the details.
     */
    public static final double DEFAULT_WEIGHT = 1.0;

    private final int sourceIndex;
    private final T source;
    private final int targetIndex;
    private final T target;
    private final double weight;
    private final DependencyType type;
    private final List<DependencyDetail<T>> details;

    public SimpleDependency(final int sourceIndex, final T source, final int targetIndex,
                            final T target, final DependencyType type, List<DependencyDetail<T>> dets) {
        this(sourceIndex, source, targetIndex, target, type, DEFAULT_WEIGHT, dets);
    }

    public SimpleDependency(final int sourceIndex, final T source, final int targetIndex, final T target,
                            final DependencyType type) {
        this(sourceIndex, source, targetIndex, target, type, DEFAULT_WEIGHT);
    }

    public SimpleDependency(final int sourceIndex, final T source, final int targetIndex, final T target,
                            final DependencyType type, final double weight) {
        // The empty list makes the main constructor build placeholder details.
        this(sourceIndex, source, targetIndex, target, type, weight, Collections.EMPTY_LIST);
    }

    /**
     * The type is required. An empty details list is replaced by one whole-file placeholder per
     * unit of weight, truncated toward zero: a weight of 2.7 gives 2, and any weight below 1 gives
     * none.
     */
    public SimpleDependency(final int sourceIndex, final T source, final int targetIndex, final T target,
                            final DependencyType type, final double weight, List<DependencyDetail<T>> dets) {
        if (type == null) {
            throw new IllegalArgumentException();
        }

        if (dets.isEmpty()) {
            details = buildPlaceholderDetails(source, target, (int) weight);
        } else {
            // A non-empty list is stored as given, not copied, so later changes by the caller show
            // through.
            details = dets;
        }

        this.sourceIndex = sourceIndex;
        this.source = source;
        this.targetIndex = targetIndex;
        this.target = target;
        this.type = type;
        this.weight = weight;
    }

    @Override
    public int getSourceIndex() {
        return sourceIndex;
    }

    @Override
    public T getSource() {
        return source;
    }

    @Override
    public int getTargetIndex() {
        return targetIndex;
    }

    @Override
    public T getTarget() {
        return target;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public DependencyType getType() {
        return type;
    }

    /**
     * A new Location is created on every call, with the source index as row and the target index
     * as column.
     */
    public Location getLocation() {
        return new Location(sourceIndex, targetIndex);
    }

    @Override
    public List<DependencyDetail<T>> getDetails() {
        return details;
    }

    @Override
    public boolean equals(final Object obj) {

        if (obj == this) {
            return true;
        }

        if ((obj == null) || !Objects.equals(obj.getClass(), getClass())) {
            return false;
        }

        SimpleDependency<?> dep = (SimpleDependency<?>) obj;
        return new EqualsBuilder().append(sourceIndex, dep.sourceIndex)
                .append(source, dep.source)
                .append(targetIndex, dep.targetIndex)
                .append(target, dep.target)
                .append(weight, dep.weight)
                .append(type, dep.type)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(sourceIndex)
                .append(source)
                .append(targetIndex)
                .append(target)
                .append(weight)
                .append(type)
                .toHashCode();
    }

    @Override
    public String toString() {
        // For example, "[a -(T:1.50)-> b]", where the type is printed through its own toString.
        return String.format("[%s -(%s:%.2f)-> %s]", source, type, weight, target);
    }

    private List<DependencyDetail<T>> buildPlaceholderDetails(T sourceFile, T targetFile, int count) {
        List<DependencyDetail<T>> dets = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            dets.add(new SimpleDependencyDetail<>(sourceFile, targetFile));
        }
        return dets;
    }
}

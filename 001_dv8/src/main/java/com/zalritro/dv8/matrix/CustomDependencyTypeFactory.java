package com.zalritro.dv8.matrix;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This factory generates {@code DependencyType} instances representing
 * a custom dependency type
 * 
 */
public class CustomDependencyTypeFactory {

    // vendor id assigned to all custom dependency types
    public static final int CUSTOM_VENDOR_ID = 0xA;

    /**
     * Shared by concurrent callers; getAndIncrement hands each call a distinct index until the
     * count wraps.
     */
    private AtomicInteger nextIndex;

    /**
     * Construct a custom dependency type factory
     * 
     * @param startAt the index after which type ids are generated
     */
    public CustomDependencyTypeFactory(int startAt){
        // Indices start one past startAt, so startAt itself is never issued; startAt 5 yields 6,
        // 7, 8 and so on.
        this.nextIndex = new AtomicInteger(startAt + 1);
    }

    /**
     * Generates a new custom dependency type
     * 
     * @param name the name of the type
     * @return the dependency type
     */
    public DependencyType newType(String name) {
        // Family 0 puts every custom type in the structural family. Only the low 14 bits of the
        // index are kept by typeId.
        return new DependencyType(DependencyType.typeId(CUSTOM_VENDOR_ID, DependencyTypeFamily.STRUCTURAL_TYPE_FAMILY,
                nextIndex.getAndIncrement()), name);
    }

    /**
     * Counts the number of custom dependency types.
     * 
     * @param collection the collection of dependency types
     * @return the number of custom dependency type identified 
     */
    public static int countOfCustomDependency(Collection<DependencyType> collection) {
        // Counts by vendor id alone, so any type built with vendor 0xA counts, whether this
        // factory made it or not.
        return collection.stream().filter(x -> x.getVendorId() == CUSTOM_VENDOR_ID).mapToInt(x -> 1).sum();
    }
}

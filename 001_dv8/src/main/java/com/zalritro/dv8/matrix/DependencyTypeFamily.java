package com.zalritro.dv8.matrix;

/**
 * This class contains constant values representing standard dependency type families.
 * Family 0 holds structural types, family 1 holds historical types.
 *
 */
public final class DependencyTypeFamily {
    public static final int STRUCTURAL_TYPE_FAMILY = 0;
    public static final int HISTORICAL_TYPE_FAMILY = 1;
    /**
     * Equals TYPE_FAMILY_MASK in DependencyType. Family ids above 0x3F keep only their low 6 bits
     * when encoded.
     */
    public static final int MAX_TYPE_FAMILY_ID = 0x3F;

    /**
     * Holds only constants and static tests, so it is never instantiated.
     */
    private DependencyTypeFamily(){

    }

    /**
     * Using type family id to separate structural types with
     * historical types. A structural type always has type family
     * ID of 0.
     *
     * @param depType the dependency type to be tested
     * @return True when the type is from type family 0.
     */
    public static boolean isStructural(DependencyType depType) {
        // The family is read from the low 6 bits of the id. A null type throws
        // NullPointerException here.
        if (depType.getTypeFamily() == DependencyTypeFamily.STRUCTURAL_TYPE_FAMILY){
            return true;
        }else{
            return false;
        }
    }

    /**
     * @param dependency test whether the type of this dependency is structural.
     * @see #isStructural(DependencyType)
     * @return if this dependency is structural type (iff {@code isStructural(dependency.getType())}).
     */
    public static boolean isStructural(Dependency<?> dependency){
        return isStructural(dependency.getType());
    }

    /**
     * Using type family id to separate historical types with
     * structural types. A historical type always has type family
     * ID of 1.
     *
     * @param depType the dependency type to be tested
     * @return True when the type is from type family 1.
     */
    public static boolean isHistorical(DependencyType depType) {
        // Families 2 to 63 are neither historical nor structural by these two tests.
        if (depType.getTypeFamily() == DependencyTypeFamily.HISTORICAL_TYPE_FAMILY){
            return true;
        }else{
            return false;
        }
    }

    /**
     * @param dependency test whether the type of this dependency is historical.
     * @see #isHistorical(DependencyType)
     * @return if this dependency is historical type (iff {@code isHistorical(dependency.getType())}).
     */
    public static boolean isHistorical(Dependency<?> dependency){
        return isHistorical(dependency.getType());
    }
}

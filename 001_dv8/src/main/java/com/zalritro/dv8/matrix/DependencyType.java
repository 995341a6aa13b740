package com.zalritro.dv8.matrix;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@code DependencyType} represents an (instance-specific) dependency type.
 * <p>
 * For each dependency type, it has a name, an numeric id, and a weighted flag.
 * </p>
 *
 */
public class DependencyType {

	// id:	| vendor id(12)	| type id(14)	| type family(6)	|
	private static final int TYPE_FAMILY_MASK	= 0x0000003F;
	/**
	 * Bits 0-5 hold the family, bits 6-19 the type id and bits 20-31 the vendor id: 6 + 14 + 12 =
	 * 32 bits.
	 */
	private static final int TYPE_ID_SHIFT		= 6;
	private static final int TYPE_ID_MASK		= 0x00003FFF;
	
	private static final int VENDOR_ID_SHIFT	= 20;
	private static final int VENDOR_ID_MASK		= 0x00000FFF;

	private final int id;
	private final String name;
	private final boolean weighted;
	private final String description;
	private AtomicInteger dependencyCount;


	/**
	 * Creates a new instance of {@code DependencyType} using the specified id and name.
	 * A non-weighted dependency type is created by default.
	 *
	 * @param id the id of this dependency type
	 * @param name the name fo this dependency type
	 */
	public DependencyType(int id, String name) {
		this(id, name, false);
	}

	/**
	 * Creates a new instance of {@code DependencyType} using the specified id, name and weighted field.
	 *
	 * @param id the id of this dependency type, a unique value.
	 * @param name the name fo this dependency type
	 * @param weighted whether dependencies using this type have values
	 */
	public DependencyType(int id, String name, boolean weighted) {
		this(id, name, weighted, null);
	}
	/**
	 * Creates a new instance of {@code DependencyType} using the specified id, name and weighted
	 * flag and description for this dependency type
	 *
	 * @param id the id of this dependency type
	 * @param name the name of this dependency type
	 * @param weighted whether dependencies using this type have values
	 * @param description the description for this dependency type
	 */
	public DependencyType(int id, String name, boolean weighted, String description) {
		this.id = id;
		this.name = name;
		this.weighted = weighted;
		this.description = description;
		this.dependencyCount = new AtomicInteger(0);
	}

	/**
	 * Creates a new id for dependency type.
	 *
	 * @param vendorId the vendor id for the dependency type
	 * @param typeFamily the family id for the dependency type
	 * @param typeId the type id for the dependency type
	 * @return the id for dependency type.
	 */
	public static int typeId(int vendorId, int typeFamily, int typeId) {
		// Inputs wider than their field are masked, not rejected. A typeId of 0x4000 encodes as 0.
		// Example: typeId(0xA, 0, 7) = (0xA << 20) | (7 << 6) = 0x00A001C0.
		int vendorPart = (VENDOR_ID_MASK & vendorId) << VENDOR_ID_SHIFT;
		int typePart = (TYPE_ID_MASK & typeId) << TYPE_ID_SHIFT;
		int familyPart = TYPE_FAMILY_MASK & typeFamily;
		return vendorPart | typePart | familyPart;
	}

	/**
	 * Gets the unique identifier of this dependency type.
	 *
	 * @return the unique identifier of this dependency type
	 */
	public int getId() {
		return id;
	}

	/**
	 * Gets the show name of this dependency type.
	 *
	 * @return the show name of this dependency type.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Return whether to store values on dependenies of this type.
	 *
	 * @return {@code true} to store values, otherwise values are simply ignored.
	 */
	public boolean isWeighted() {
		return weighted;
	}


	/**
	 * Gets the optional description of this dependency type.
	 *
	 * @return the optional description for this dependency type.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get the type id of this dependency type.
	 *
	 * @return the type id of this dependency type
	 */
	public int getTypeId(){
		// The mask drops the vendor bits above bit 19, so the result is always in 0..0x3FFF.
		return (id >> TYPE_ID_SHIFT) & TYPE_ID_MASK;
	}

	/**
	 * Get the type family id of this dependency type.
	 *
	 * @return the type family id of this dependency type.
	 */
	public int getTypeFamily() {
		return id & TYPE_FAMILY_MASK;
	}

	/**
	 * Decodes the vendor id of from the unique key of this dependency type.
	 *
	 * @return the vendor id of this dependency type.
	 */
	public int getVendorId() {
		// Vendor ids of 0x800 or more set the sign bit and make id negative. The mask strips the
		// sign extension from >>, so the result stays in 0..0xFFF.
		return (id >> VENDOR_ID_SHIFT) & VENDOR_ID_MASK;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this) return true;
		// Exact class match, so a subclass instance never equals a plain DependencyType.
		if(obj == null || !Objects.equals(obj.getClass(), getClass())) return false;
		DependencyType dep = (DependencyType) obj;
		// Two types with the same id but a different name, description or weighted flag are
		// unequal. dependencyCount is left out, so counting does not change equality.
		return (this.id == dep.id && this.weighted == dep.weighted &&
				Objects.equals(name, dep.name) && Objects.equals(description, dep.description));
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields compared in equals, which keeps the equals/hashCode contract.
		return Objects.hash(id, weighted, name, description);
	}
	
	@Override
	public String toString(){
		return String.format("DepType:[%d %s]", id,name);
	}

    /**
     * Mutable state held on an otherwise immutable type. It is atomic so that concurrent adds are
     * not lost. Returns the new total.
     */
    public int addDependencyCount(int count) {
        return dependencyCount.addAndGet(count);
    }

    public int getDependencyCount() {
        return dependencyCount.get();
    }

}

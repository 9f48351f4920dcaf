/*
 * Names a filter applied to references: a type id, an optional domain reference, an optional
 * filter object and an int of flags. The low 16 bits of flags hold bit options such as DELETED and
 * STATIC. The bits from 16 up hold an option id, which getFlagsOptionId and setFlagsOptionId read
 * and write. Equality, ordering and hashing take in every field, including the name, and the
 * static clone copies a list of filters entry by entry.
 */
package com.oblavel.codebeamer.persistence.dto.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ReferenceFilterDto extends NamedDto implements ReferenceHolderDto<ReferenceDto<?>>{

	/**
	 * Bit options, kept in the low 16 bits of flags.
	 */
	public static final int DELETED = (1 << 0);
	public static final int STATIC = (1 << 1);
	public static final int NO_FILTER = (1 << 2);

	private Integer typeId;
	private ReferenceDto<?> domain;
	private NamedDto filter;
	private int flags;

	public ReferenceFilterDto() {
	}

	public ReferenceFilterDto(Integer id, String name, Integer typeId, ReferenceDto<?> domain, NamedDto filter, int flags) {
		super(id, name);
		this.typeId = typeId;

		this.domain = domain;
		this.filter = filter;

		this.flags = flags;
	}

	public ReferenceFilterDto(Integer id, String name, Integer typeId, ReferenceDto<?> domain, NamedDto filter) {
	    this(id, name, typeId, domain, filter, 0);
	}

	/**
	 * The domain and filter objects are assigned, not copied, so they are shared with the source.
	 */
	public ReferenceFilterDto(ReferenceFilterDto referenceFilter) {
		super(referenceFilter);

		if (referenceFilter != null) {
			this.typeId = referenceFilter.getTypeId();
			this.domain = referenceFilter.getReference();
			this.filter = referenceFilter.getFilter();

			this.flags = referenceFilter.getFlags();
		}
	}

	@Override
	public ReferenceFilterDto clone() {
		return (ReferenceFilterDto) super.clone();
	}

	public static List<ReferenceFilterDto> clone(Collection<? extends ReferenceFilterDto> filters) {
		// A null or empty input gives the immutable empty list, which callers cannot add to.
		List<ReferenceFilterDto> copy = Collections.emptyList();

		if (filters != null && filters.size() > 0) {
			copy = new ArrayList<>(filters.size());

			for (ReferenceFilterDto filter : filters) {
				if (filter != null) {
					// Null entries stay null in the copy, so it keeps the size and order of the
					// input.
					filter = filter.clone();
				}

				copy.add(filter);
			}
		}

		return copy;
	}

    public Integer getTypeId() {
		return typeId;
	}

    public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	@Override
    public ReferenceDto<?> getReference() {
		return domain;
	}

    public void setReference(ReferenceDto<?> domain) {
		this.domain = domain;
	}

	public NamedDto getFilter() {
		return filter;
	}

	public void setFilter(NamedDto filter) {
		this.filter = filter;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void clearFlags() {
		// Clears only the low 16 option bits and keeps the option id in the high bits; for example
		// 0x30003 becomes 0x30000.
		this.setFlags(this.flags & ~(0xFFFF));
	}

	public boolean isDeleted() {
		return (this.flags & DELETED) == DELETED;
	}

	public boolean isStatic() {
		return (this.flags & STATIC) == STATIC;
	}

	public int getFlagsOptionId() {
		// Takes the bits from 16 up; flags 0x30003 give 3.
		return this.flags >> 16;
	}

	public void setFlagsOptionId(int flagsOptionId) {
		// Negative ids are stored as 0; the low option bits are left untouched either way.
		if (flagsOptionId < 0) {
			flagsOptionId = 0;
		}

		// For example, option id 2 with flags 0x1 (DELETED) gives 0x20001.
		this.setFlags((flagsOptionId << 16) | (this.flags & 0xFFFF));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
            return true;
        } else if (obj instanceof ReferenceFilterDto) {
            final ReferenceFilterDto other = (ReferenceFilterDto)obj;

            // Checks the same fields in the same order as compareTo: names through compareNames,
            // the domain through the null-aware ReferenceDto.equals, and the filter through
            // IdentifiableDto.equals.
            return compareInteger(this.typeId, other.getTypeId()) == 0 &&
                    compareNames(this, other) == 0 &&
                    ReferenceDto.equals(this.domain, other.getReference()) &&
                    IdentifiableDto.equals(this.filter, other.getFilter()) &&
                    this.flags == other.getFlags();
        } else {
            return false;
        }
	}

	@Override
	public int compareTo(Object obj) {
		if (obj == this) {
			return 0;
		} else if (obj instanceof ReferenceFilterDto) {
			final ReferenceFilterDto other = (ReferenceFilterDto) obj;

			int result;

			if ((result = compareInteger(this.typeId, other.getTypeId())) == 0) {
				if ((result = compareNames(this, other)) == 0) {
				    // The domain goes through ReferenceDto.compare, so a null domain sorts after a
				    // non-null one.
				    if ((result = ReferenceDto.compare(this.domain, other.getReference())) == 0 &&
				        (result = IdentifiableDto.compare(this.filter, other.getFilter())) == 0 ) {

	                    // The flags break the last tie by plain subtraction.
	                    result = this.flags - other.getFlags();
	                }
				}
			}

			return result;
		} else {
			// Any other kind of object sorts after this one.
			return -1;
		}
	}

	@Override
	public int hashCode() {
	    // XOR of the field hashes, with null fields counting as 0; equal filters agree on all of
	    // these fields and so hash alike.
	    return (this.typeId != null ? this.typeId.hashCode() : 0) ^
	           (this.getName() != null ? this.getName().hashCode() : 0) ^
	           (this.domain != null ? this.domain.hashCode() : 0) ^
	           (this.filter != null ? this.filter.hashCode() : 0) ^
	           this.flags;
	}

	@Override
	public String toString() {
	    StringBuilder buf = new StringBuilder(128);

	    buf.append("type=").append(this.typeId);

	    if (this.getName() != null) {
	        buf.append(", name=").append(this.getName());
	    }

	    if (this.domain != null) {
	        buf.append(", domain=").append(this.domain);
	    }

	    if (this.filter != null) {
	        buf.append(", filter=").append(this.filter);
	    }

	    // Zero flags are left out, while the type is always printed, as null when unset.
	    if (this.flags > 0) {
	        buf.append(", flags=").append(this.flags);
	    }

	    return buf.toString();
	}
}

package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Selects the items that refer to an item: through the reference field with the id, or through the
 * relation with the name (e.g. "Parent"), restricted to item types, to items with the flags option
 * and to a time filter.
 */
public class TrackerItemReferenceFilterDto extends NamedDto {

	private Set<Integer> typeIds;
	private Integer flags;
	private Integer filter;

	public TrackerItemReferenceFilterDto() {
	}

	/**
	 * @param refType a reference field id, or the name of a relation
	 */
	public TrackerItemReferenceFilterDto(String refType) {
		this(refType, null, null);
	}

	/**
	 * @param refType a reference field id, or the name of a relation
	 * @param flags the id of the item flags option, or null for any
	 * @param filter the time filter, or null for none
	 */
	public TrackerItemReferenceFilterDto(String refType, Integer flags, Integer filter) {
		// A blank type becomes null. isDigits(null) is false, so the filter then has neither an id
		// nor a name.
		String type = StringUtils.trimToNull(refType);
		if (NumberUtils.isDigits(type)) {
			// "17" gives reference field id 17. Digits beyond the int range throw
			// NumberFormatException.
			setId(Integer.valueOf(type));
		} else {
			// Any non-digit text, e.g. "Parent", is taken as a relation name.
			setName(type);
		}
		this.flags = flags;
		this.filter = filter;
	}

	public TrackerItemReferenceFilterDto(TrackerItemReferenceFilterDto other) {
		super(other);
		if (other != null) {
			// The type id set is shared with the other filter, not copied.
			this.typeIds = other.typeIds;
			this.flags = other.flags;
			this.filter = other.filter;
		}
	}

	/**
	 * @return the ids of the item types the referring items must have, or null for any type
	 */
	public Set<Integer> getTypeIds() {
		return typeIds;
	}

	public Integer getFlags() {
		return flags;
	}

	public Integer getFilter() {
		return filter;
	}
}

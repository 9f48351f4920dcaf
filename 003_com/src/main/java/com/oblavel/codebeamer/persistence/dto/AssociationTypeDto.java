package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This encapsulates relation type between two artifacts.
 *
 */
public class AssociationTypeDto extends DescribeableDto {
	/** default names for ids 1 to 4 */
	public static final Integer DEPENDS = 1, PARENT = 2, CHILD = 3, RELATED = 4;
	/** the scope of this association type (null: global) */
	private GroupDto scope;
	/** the position in the hierarchical selection tree */
	private Integer sortOrder;
	/** the filters applied to the association */
	private List<ObjectFilterDto> filters;

	public AssociationTypeDto() {
		super();
	}

	/**
	 * Returns the scope of this association type (null: global).
	 */
	public GroupDto getScope() {
		return scope;
	}

	/**
	 * Sets the the scope of this association type.
	 */
	public void setScope(GroupDto scope) {
		this.scope = scope;
	}

	/**
	 * Returns the the position in the hierarchical selection tree.
	 */
	public Integer getSortOrder() {
		return sortOrder;
	}

	/**
	 * Sets the position in the hierarchical selection tree.
	 */
	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Returns the the filters applied to the association.
	 */
	public List<ObjectFilterDto> getFilters() {
		return filters;
	}

	/**
	 * Sets the filters applied to the association.
	 */
	public void setFilters(List<ObjectFilterDto> filters) {
		this.filters = filters;
	}

	/**
	 * Returns true, if there is no filter defined.
	 */
	public boolean isSimple() {
		// A null list and an empty list both count as simple, so callers need not distinguish
		// them.
		return getFilters() == null || getFilters().isEmpty();
	}

	/**
	 * Deep clones this instance, but it does NOT (! should not) change the id.
	 */
	public Object clone() {
		AssociationTypeDto copy = (AssociationTypeDto) super.clone();
		if (scope != null) {
			// The scope is cloned too, so changing the copy's scope never alters this instance's
			// scope.
			copy.setScope((GroupDto) scope.clone());
		}
		if (filters != null) {
			// Null entries in the source list are dropped, so the copy may be shorter than the
			// original.
			copy.filters = new ArrayList<ObjectFilterDto>(filters.size());
			for (ObjectFilterDto filter : filters) {
				if (filter != null) {
					copy.filters.add((ObjectFilterDto) filter.clone());
				}
			}
		}
		return copy;
	}

	/**
	 * Tests association type equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj instanceof AssociationTypeDto) {
			// Equality rests only on the id via IdentifiableDto, matching hashCode, which also
			// uses only the id.
			return IdentifiableDto.equals(this, (AssociationTypeDto) obj);
		} else {
			return false;
		}
	}

	/**
	 * Generates a hash code from the id.
	 */
	@Override
	public int hashCode() {
		// Built from the id alone, so two instances with the same id hash alike whatever their
		// names or filters.
		return new HashCodeBuilder(13, 97).append(getId()).toHashCode();
	}

}

/*
 * Describes one kind of relation between versionable items, with an optional group scope and a
 * sort position. Equality is delegated to the shared identity helper, and the hash is built from
 * the id alone.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Association/Relation type for association/relations between versionable entities, like issues.
 */
public class AssociationTypeDto extends DescribeableDto {

	/**
	 * Fixed ids for the built-in relation kinds; ids 5 to 7 are not defined here.
	 */
	public static final Integer DEPENDS = Integer.valueOf(1);
	public static final Integer PARENT = Integer.valueOf(2);
	public static final Integer CHILD = Integer.valueOf(3);
	public static final Integer RELATED = Integer.valueOf(4);
	public static final Integer INVALIDATES = Integer.valueOf(8);

	private GroupDto scope;
	private Integer sortOrder;

	/**
	 * @return the scope
	 */
	public GroupDto getScope() {
		return this.scope;
	}

	/**
	 * @param scope the scope to set
	 */
	public void setScope(GroupDto scope) {
		this.scope = scope;
	}

	/**
	 * @return the sortOrder
	 */
	public Integer getSortOrder() {
		return this.sortOrder;
	}

	/**
	 * @param sortOrder the sortOrder to set
	 */
	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof AssociationTypeDto) {
			// Only another AssociationTypeDto can be equal; the id comparison itself happens in
			// the helper.
			return IdentifiableDto.equals(this, (AssociationTypeDto) obj);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Only the id feeds the hash, so changing the scope, sort order or description leaves it
		// unchanged.
		return new HashCodeBuilder(13, 97).append(this.getId()).toHashCode();
	}
}

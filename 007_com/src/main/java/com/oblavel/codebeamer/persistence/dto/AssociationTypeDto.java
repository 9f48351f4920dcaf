package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Structure of a (core) association type.
 */
public class AssociationTypeDto extends DescribeableDto {

	/** Predefined association type: depends on **/
	public static final Integer DEPENDS = 1;

	/** Predefined association type: has parent **/
	public static final Integer PARENT = 2;

	/** Predefined association type: has children **/
	public static final Integer CHILD = 3;

	/** Predefined association type: related **/
	public static final Integer RELATED = 4;

	/** Predefined association type: derived **/
	public static final Integer DERIVED = 5;

	/**
	 * Predefined association type: invalidates.
	 */
	public static final Integer INVALIDATES = 8;

	/** Predefined association type: copy of **/
	public static final Integer COPY_OF = 9;

	/** SYSTEM association, used for system associations (e.g. for activity management) */
	public static final Integer SYSTEM = -1;

	/**
	 * Sort order.
	 *
	 * @deprecated not in use anymore.
	 */
	@Deprecated
	private Integer sortOrder;

	/**
	 * CTOR
	 */
	public AssociationTypeDto() {
		// no action
	}

	/**
	 * CTOR.
	 *
	 * @param id	identity
	 * @param name	name
	 */
	public AssociationTypeDto(Integer id, String name) {
		super(id, name, null, null);
	}

	/**
	 * Copy CTOR.
	 * @param base
	 */
	public AssociationTypeDto(AssociationTypeDto base) {
		super(base);
	}

	/**
	 * @return the sortOrder
	 *
	 * @deprecated not in use anymore.
	 */
	@Deprecated
	public Integer getSortOrder() {
		return sortOrder;
	}

	/**
	 * @param sortOrder the sortOrder to set
	 *
	 * @deprecated not in use anymore.
	 */
	@Deprecated
	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Indicated if suspected cause is supported with this association type.
	 * @return	True if association type supports suspected cause
	 */
	public boolean supportsSuspected() {
		// Every association type supports suspected unless a subclass overrides this.
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj instanceof AssociationTypeDto) {
			// Equality and hash code use only the id, so the name and description are ignored.
			return IdentifiableDto.equals(this, (AssociationTypeDto)obj);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(13, 97)
				.append(getId())
				.toHashCode();
	}

}

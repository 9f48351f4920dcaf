package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

/**
 * An immutable {@link RoleDto}: every setter throws UnsupportedOperationException.
 */
public class ReadOnlyRoleDto extends RoleDto implements ReadOnlyDto {

	public ReadOnlyRoleDto(Integer id, String name) {
		// A superclass constructor that called any setter overridden below would throw during
		// construction.
		super(id, name);
	}

	public ReadOnlyRoleDto(RoleDto role) {
		super(role);
	}

	/**
	 * Returns a modifiable copy.
	 */
	@Override
	public Object clone() {
		// The copy is a plain RoleDto that can be changed; the return type is Object, so callers
		// must cast.
		return new RoleDto(this);
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyRoleDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyRoleDto.setName()");
	}

	@Override
	public void setDescription(String description) {
		throw new UnsupportedOperationException("ReadOnlyRoleDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyRoleDto.setDescriptionFormat()");
	}
}

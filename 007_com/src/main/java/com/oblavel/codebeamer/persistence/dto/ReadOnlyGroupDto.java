/*
 * Deprecated read-only view of a group, built by copying through the GroupDto constructor. The
 * listed identity, project, parent and reference setters throw UnsupportedOperationException.
 * clone() returns a plain GroupDto that these overrides no longer block.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

@Deprecated
public class ReadOnlyGroupDto extends GroupDto implements ReadOnlyDto {

	public ReadOnlyGroupDto(GroupDto group) {
		super(group);
	}

	/**
	 * Declared to return Object, so callers must cast the GroupDto it actually produces.
	 */
	@Override
	public Object clone() {
		return new GroupDto(this);
	}

	/**
	 * Each setter below throws whatever its argument; setters of GroupDto not overridden here keep
	 * their inherited behaviour.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyGroupDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyGroupDto.setName()");
	}

	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyGroupDto.setTypeId()");
	}

	@Override
	public void setObjectId(Integer obj_id) {
		throw new UnsupportedOperationException("ReadOnlyGroupDto.setObjectId()");
	}

	@Override
	public void setProjectId(Integer pid) {
		throw new UnsupportedOperationException("ReadOnlyGroupDto.setProjectId()");
	}

	@Override
	public void setParentId(Integer parentId) {
		throw new UnsupportedOperationException("ReadOnlyGroupDto.setParentId()");
	}

	@Override
	public void setReference(ReferenceDto reference) {
		throw new UnsupportedOperationException("ReadOnlyGroupDto.setReference()");
	}

}

package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

/**
 * An immutable {@link AccessPermissionDto}: every setter, grant and revoke throws
 * UnsupportedOperationException.
 */
public class ReadOnlyAccessPermissionDto extends AccessPermissionDto implements ReadOnlyDto {

	public ReadOnlyAccessPermissionDto(Integer roleId, Integer fieldId, int access) {
		// If the superclass constructor ever calls a setter overridden here, it reaches the
		// throwing override and construction fails.
		super(roleId, fieldId, access);
	}

	public ReadOnlyAccessPermissionDto(AccessPermissionDto permission) {
		super(permission);
	}

	/**
	 * Returns a modifiable copy.
	 */
	@Override
	public AccessPermissionDto clone() {
		// The copy is a plain AccessPermissionDto, so its setters, grant and revoke work; it is
		// not read-only.
		return new AccessPermissionDto(this);
	}

	@Override
	public void setRoleId(Integer roleId) {
		throw new UnsupportedOperationException("ReadOnlyAccessPermissionDto.setRoleId()");
	}

	@Override
	public void setFieldId(Integer fieldId) {
		throw new UnsupportedOperationException("ReadOnlyAccessPermissionDto.setFieldId()");
	}

	@Override
	public void setMask(Integer bits) {
		throw new UnsupportedOperationException("ReadOnlyAccessPermissionDto.setMask()");
	}

	@Override
	public void setAccess(int access) {
		throw new UnsupportedOperationException("ReadOnlyAccessPermissionDto.setAccess()");
	}

	@Override
	public void setProjectId(Integer projectId) {
		throw new UnsupportedOperationException("ReadOnlyAccessPermissionDto.setProjectId()");
	}

	@Override
	public void grant(int mask) {
		// Grant and revoke change the mask just as setMask does, so they are refused too.
		throw new UnsupportedOperationException("ReadOnlyAccessPermissionDto.grant()");
	}

	@Override
	public void revoke(int mask) {
		throw new UnsupportedOperationException("ReadOnlyAccessPermissionDto.revoke()");
	}
}

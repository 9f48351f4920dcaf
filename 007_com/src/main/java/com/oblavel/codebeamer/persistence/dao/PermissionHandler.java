package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Set;

/**
 * Interface that allows to decode entity permissions
 */
public interface PermissionHandler<T extends NamedDto & ReferableDto> {

	/**
	 * Each permission is a bit in the permission mask. For some entity types, the permission mask bits are not defined.
	 * @param permissions permissions stored in a bit string
	 * @return set of all valid permissions
	 */
	public Set<? extends EntityPermission<T>> decode(int permissions);

	/**
	 * Gets the permission that corresponds to the {@code permission}
	 * 
	 * @param permission
	 *            name of permission like <b>View</b>, <b>Edit</b>
	 */
	EntityPermission<T> decode(String permission);

	
}

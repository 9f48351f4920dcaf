package com.oblavel.codebeamer.controller.support.admin;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface definition of the permission checker for administrative tasks.
 */
public interface ProjectAdministrationPermissionChecker {

	/**
	 * Checks if the user has permission to take ownership over project.
	 *
	 * @param request - current {@link HttpServletRequest} containing the {@link Locale} and the {@link UserDto} himself.
	 * @param user - {@link UserDto} to be checked.
	 * @return {@link Boolean} true if the user has permission, false otherwise.
	 * @throws AccessRightsException when the user does not have permission to take ownership over project
	 */
	boolean hasPermissionForProjectTakeover(final HttpServletRequest request, UserDto user) throws AccessRightsException;
}

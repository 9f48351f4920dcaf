/*
 * Decides whether the current request's user may take over project ownership. The answer is true
 * only when the configuration lets system administrators do so and the users-and-groups check
 * finds the system_admin permission on the request.
 */
package com.oblavel.codebeamer.controller.support.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of {@link ProjectAdministrationPermissionChecker}.
 */
@Component
public class DefaultProjectAdministrationPermissionChecker implements ProjectAdministrationPermissionChecker {

	private final UsersAndGroupsController usersAndGroupsController;

	@Autowired
	public DefaultProjectAdministrationPermissionChecker(UsersAndGroupsController usersAndGroupsController) {
		this.usersAndGroupsController = usersAndGroupsController;
	}

	@Override
	public boolean hasPermissionForProjectTakeover(HttpServletRequest request, UserDto user) throws AccessRightsException {
		// The check runs before the configuration flag is read, so it happens even when takeover
		// is disabled. A null result means the permission was not found.
		UserDto userWithPermission = usersAndGroupsController.checkUserHasPermission(request, UserPermission.system_admin);
		boolean isSystemAdmin = userWithPermission != null;
		return Config.isSystemAdminAllowedToTakeProjectOwnership() && isSystemAdmin;
	}

}

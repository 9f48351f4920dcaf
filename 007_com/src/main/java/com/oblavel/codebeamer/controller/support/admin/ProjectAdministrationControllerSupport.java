package com.oblavel.codebeamer.controller.support.admin;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.GlobalMessagesFactory;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectManager.ActionOptions;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Bean to support different administration operation for projects.
 */
@Component
public class ProjectAdministrationControllerSupport {

	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

	private final ProjectAdministrationPermissionChecker projectAdministrationPermissionChecker;

	private final LocalizedTextRetriever localizedTextRetriever;

	private final ProjectManager projectManager;

	private final RoleDao roleDao;

	private final ProjectDao projectDao;

	private final GlobalMessagesFactory globalMessagesFactory;

	/**
	 * Construct this instance with all the dependencies.
	 *
	 * @param projectAdministrationPermissionChecker - permission checker bean for administrative tasks.
	 * @param localizedTextRetriever - {@link LocalizedTextRetriever} to get labels.
	 * @param projectManager - {@link ProjectManager} used to grant project role to user.
	 * @param roleDao - {@link RoleDao} used to fetch {@link RoleDto}
	 * @param projectDao - {@link ProjectDao} used to fetch {@link ProjectDto}.
	 * @param globalMessagesFactory - {@link GlobalMessagesFactory} used to create {@link GlobalMessages} for the UI.
	 */
	@Autowired
	public ProjectAdministrationControllerSupport(
                final ProjectAdministrationPermissionChecker projectAdministrationPermissionChecker,
                final LocalizedTextRetriever localizedTextRetriever,
                final ProjectManager projectManager,
                final RoleDao roleDao,
                final ProjectDao projectDao,
                final GlobalMessagesFactory globalMessagesFactory) {
		super();
		this.projectAdministrationPermissionChecker = projectAdministrationPermissionChecker;
		this.localizedTextRetriever = localizedTextRetriever;
		this.projectManager = projectManager;
		this.roleDao = roleDao;
		this.projectDao = projectDao;
		this.globalMessagesFactory = globalMessagesFactory;
	}

	/**
	 * This method allows system administrator to take project ownership and he will get project administration
	 * permission.
	 *
	 * @param request - current {@link HttpServletRequest} containing the {@link Locale} and the {@link UserDto} himself.
	 * @param user - {@link UserDto} taking the project ownership.
	 * @param projectId - {@link Integer} project id to take over the ownership.
	 * @throws AccessRightsException when user does not have permission to take ownership over project.
	 */
	public void takeOwnership(final HttpServletRequest request, final UserDto user, final Integer projectId) throws AccessRightsException {
		Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(projectId, NULL_MESSAGE_FORMAT, "projectId");

		final GlobalMessages globalMessages = this.globalMessagesFactory.createGlobal(request);
		// A false result is turned into an AccessRightsException here, so callers never see a
		// silent refusal.
		if (this.projectAdministrationPermissionChecker.hasPermissionForProjectTakeover(request, user)) {
			// Make the user to project admin (so the user will have project edit rights)
			final ProjectDto project = this.projectDao.findById(projectId);
			// The role is looked up by this exact name; renaming the role makes every takeover end
			// in the error message below.
			RoleDto projectAdminRole = this.roleDao.findByName("Project Admin");

			// Permission checks are skipped because the takeover permission was already verified
			// above, and no notification is sent for this grant.
			ActionData<EnumSet<ActionOptions>> options =
					new ActionData<EnumSet<ActionOptions>>(null, EnumSet.of(ActionOptions.NO_PERMISSION_CHECK, ActionOptions.NO_NOTIFICATION));

			// A missing project or role is reported to the UI as an error message rather than
			// thrown, so the request still completes.
			if (project != null && projectAdminRole != null) {
				try {
					// The user is both the grantee and the acting user of the grant.
					this.projectManager.grantProjectRole(user, project, projectAdminRole, user, options);
					globalMessages.info("project.ownership.change.message", project.getName());
				} catch (IllegalArgumentException | ChangeVetoedException e) {
					throwAccesRightsException(request, user);
				}
			} else {
				globalMessages.error("project.ownership.error.message");
			}
		} else {
			throwAccesRightsException(request, user);
		}

	}

	/**
	 * Wrapping a new generated {@link AccessRightsException} into an object to be thrown.
	 * The exception will contain localized information about the user and permission.
	 *
	 * @param request - current {@link HttpServletRequest} containing the {@link Locale} and the {@link UserDto} himself.
	 * @param user - {@link UserDto} to denie without permission.
	 * @throws AccessRightsException
	 */
	private void throwAccesRightsException(
            final HttpServletRequest request,
            final UserDto user) throws AccessRightsException {
		// Falls back to the raw permission name when no localized label exists.
		String permissionName = this.localizedTextRetriever.getText(
				request.getLocale(),
				"permission." + UserPermission.system_admin.name() + ".label",
				UserPermission.system_admin.name());

		// Always throws; the method never returns normally.
		throw new AccessRightsException(
				this.localizedTextRetriever.getText(request.getLocale(), "permission.denied",
						"The user {0} does not have permission {1}", user != null ? user.getName() : "--",
						permissionName));
	}

}

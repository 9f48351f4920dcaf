/*
 * Manages project and account roles: creating, updating and deleting them after checking that the
 * acting user may administer roles in the target group. Each changing method follows the same
 * order. It validates the user against the project's group, or against the account group when the
 * project is null. It reads the remote address, asks the event multicaster for a veto, applies the
 * change through Acl and the DAOs, and then fires the post event. Create and update also grant
 * document permissions on the project's wiki and tracker home pages. All collaborators are
 * injected through setters on the one shared instance.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SecurityManager extends AbstractEntityManagerImpl {

	private static final Logger logger = Logger.getLogger(SecurityManager.class);

	/**
	 * The single shared instance returned by getInstance; its DAOs and multicaster are only
	 * available after the setters have been called.
	 */
	private static final SecurityManager instance = new SecurityManager();

	private EventMulticaster	eventMulticaster;

	private RoleDao				roleDao;
	private GroupDao			groupDao;
	private ProjectDao 			projectDao;
	private GroupRolePermissionDao groupRolePermissionDao;
	private PermissionDao		permissionDao;
	private TrackerLayoutDao	trackerLayoutDao;
	/**
	 * Optional: when null, createRole applies no per-project role limit.
	 */
	private LicenseCode			licenseCode; 

	protected SecurityManager() { };

	public static SecurityManager getInstance() {
		return instance;
	}

	/**
	 * Creates a role in the project's group, or in the account group when the project is null. A
	 * positive templateRoleId copies that role through Acl.copyRole and, for project roles, also
	 * its tracker field permissions. Otherwise the role is created from the given permissions
	 * alone.
	 */
	public void createRole(final UserDto user,
			final RoleDto role,
			final ProjectDto project,
			final Collection<PermissionDto> permissions,
			final ActionData actionData,
			Integer templateRoleId)
	throws IllegalArgumentException, AccessRightsException, ChangeVetoedException
	{
		// Authorization comes first, so an unauthorized user is rejected before the license and
		// veto checks run.
		this.validate(user, project);

		// checks the maximum allowed number of roles in a project
		if (licenseCode != null) {
			Number maxRolesPerProject = licenseCode.getNumber("maxNumberOfRoles");
			// A null or non-positive limit means no limit. Example: with maxNumberOfRoles 5, a
			// project holding 5 roles is vetoed, while one holding 4 may add a fifth.
			if (maxRolesPerProject != null && maxRolesPerProject.intValue() > 0) {
				List<RoleDto> existingRoles = roleDao.findByProjectId(project.getId());
				if (existingRoles != null) {
					if (existingRoles.size() >= maxRolesPerProject.intValue()) {
						throw new ChangeVetoedException(licenseCode.getType() + " allows only up to " + maxRolesPerProject.intValue() + " roles per project.");
					}
				}
			}
		}

		String remoteAddress = getRemoteAddress(actionData);

		// A non-null message from the pre-create listeners vetoes the creation; nothing has been
		// written at this point.
		String message = this.eventMulticaster.firePreIdentifiableCreated(user, remoteAddress, role);
		if (message != null) {
			logger.warn("Create of role [" + role + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		final GroupDto group = this.getGroupOfProject(project);
		// A blank name falls back to the trimmed description, e.g. name "" and description "
		// Tester " gives "Tester".
		if (StringUtils.isBlank(role.getName())) {
			role.setName(StringUtils.trim(role.getDescription()));
		}
		if (templateRoleId != null && templateRoleId.intValue() > 0) {
			Acl.copyRole(group, role, permissions, templateRoleId, true);

			// Only project roles copy tracker field permissions; for a project group,
			// group.getObjectId() carries the project id.
			if (project != null) { // copying template role tracker permissions
				trackerLayoutDao.copyTrackerFieldPermission(group.getObjectId(), role.getId(), templateRoleId);
			}
		} else {
			Acl.createRole(group, role, permissions);
		}

		// Runs after the role and its permissions are stored through Acl, so the home page grants
		// are added on top of them.
		assureRolesAccessToProjectMainWikiPages(role, project, permissions);

		// The post event is sent only after all writes, and it includes the project.
		this.eventMulticaster.firePostIdentifiableCreated(user, remoteAddress, role, project);
	}

	/**
	 * For roles having the project admin or wiki space view permission, respectively
	 * the tracker admin or tracker view permission, this method grants the document open
	 * (and for admins also the document edit) permission on the project's wiki home page,
	 * respectively tracker home page, if not already set on that role.
	 */
	protected void assureRolesAccessToProjectMainWikiPages(RoleDto role, ProjectDto project, Collection<PermissionDto> permissions) {
		// Account roles have no project home pages, so nothing is granted for them.
		if (project != null) {
			PermissionDto roleAdminPermission = permissionDao.findByName("project_admin");
			PermissionDto wikiSpaceViewPermission = permissionDao.findByName("wiki_space_view");
			
			updateProjectWikiPagePermission(role, project.getWikiHomepageId(), permissions,
					roleAdminPermission, wikiSpaceViewPermission);
			
			// The second pass reuses the two variables for the tracker permissions and checks them
			// against the tracker home page.
			roleAdminPermission = permissionDao.findByName("tracker_admin");
			wikiSpaceViewPermission = permissionDao.findByName("tracker_view");
			
			updateProjectWikiPagePermission(role, project.getTrackerHomepageId(), permissions,
					roleAdminPermission, wikiSpaceViewPermission);
		}
	}

	/**
	 * Looks up the page's group by type 5 and the page id, and collects the permissions this role
	 * already holds there. It writes new grants only when the role is given the admin or view
	 * permission and that same permission is not yet among the page grants. View alone yields
	 * document_open; admin adds document_edit. Example: a role given only wiki_space_view, with no
	 * grants on the page, receives [document_open].
	 */
	private void updateProjectWikiPagePermission(RoleDto role, Integer wikiPageId, Collection<PermissionDto> permissions,
			PermissionDto roleAdminPermission, PermissionDto wikiSpaceViewPermission) {
		// A project without this home page skips the whole step.
		if (wikiPageId != null) {
			PermissionDto openWikiPagePermission = permissionDao.findByName("document_open");
			PermissionDto editWikiPagePermission = permissionDao.findByName("document_edit");
			
			if (permissions.contains(roleAdminPermission) || permissions.contains(wikiSpaceViewPermission)) { // role should have (at least view) the access to the documents
				GroupDto wikiPageGroup = groupDao.findByTypeAndObjectId(Integer.valueOf(5), wikiPageId);
				List<GroupRolePermissionDto> result = groupRolePermissionDao.findByGroupAndRoleId(wikiPageGroup.getId(), role.getId());
				
				List<PermissionDto> foundPermissions = new ArrayList<PermissionDto>();
				for (GroupRolePermissionDto grp : result) {
					foundPermissions.add(grp.getPermission());
				}
				
				if (permissions.contains(roleAdminPermission) && !foundPermissions.contains(roleAdminPermission)
						|| permissions.contains(wikiSpaceViewPermission) && !foundPermissions.contains(wikiSpaceViewPermission)) {
					List<PermissionDto> wikiPagePermissions = new ArrayList<PermissionDto>();
					wikiPagePermissions.add(openWikiPagePermission);
					if (permissions.contains(roleAdminPermission)) {
						wikiPagePermissions.add(editWikiPagePermission);
					}
					// The update is scoped to this single role id on the page's group.
					groupRolePermissionDao.update(wikiPageGroup.getId(), PersistenceUtils.createList(new Integer[] {role.getId()}), wikiPagePermissions);
				}
			}
		}
	}

	/**
	 * Replaces a role's fields and permissions after authorization, the built-in role guard and
	 * the veto check, then grants the home page access again for the new permission set.
	 */
	public void updateRole(final UserDto user,
			RoleDto role,
			final ProjectDto project,
			final Collection<PermissionDto> permissions,
			final ActionData actionData)
	throws IllegalArgumentException, AccessRightsException, ChangeVetoedException
	{
		validate(user, project);

		String remoteAddress = getRemoteAddress(actionData);

		RoleDto oldRole = roleDao.findById(role.getId());
		// The guard tests the stored name, so a request that renames either built-in role is still
		// refused.
		if ("sysadmin".equals(oldRole.getName()) || "Project Admin".equals(oldRole.getName())) {
			// don't allow modification of the built-in sysadmin and Project Admin roles
			throw new IllegalArgumentException("Settings of role " + oldRole + " cannot be updated");
		}

		String message = this.eventMulticaster.firePreIdentifiableUpdated(user, remoteAddress, role, oldRole);
		if (message != null) {
			logger.warn("Update of role [" + role + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		GroupDto group = getGroupOfProject(project);
		// Works on a clone, so the name fallback does not change the caller's object; the clone is
		// what is stored and passed to the post event.
		role = (RoleDto)role.clone();
		if (StringUtils.isBlank(role.getName())) {
			role.setName(StringUtils.trim(role.getDescription()));
		}
		this.roleDao.update(role);
		// Sets the role's permissions in the group to the given collection.
		Acl.setGroupRolePermission(group, role, permissions);

		assureRolesAccessToProjectMainWikiPages(role, project, permissions);

		this.eventMulticaster.firePostIdentifiableUpdated(user, remoteAddress, role, oldRole);
	}

	/**
	 * Removes a role after authorization and the veto check; for a project role, it also clears
	 * the project's propagation when the deleted role was the project's default member role.
	 */
	public void deleteRole(final UserDto user,
			final RoleDto role,
			final ProjectDto project,
			final ActionData actionData)
	throws IllegalArgumentException, AccessRightsException, ChangeVetoedException
	{
		validate(user, project);

		String remoteAddress = getRemoteAddress(actionData);

		String message = this.eventMulticaster.firePreIdentifiableDeleted(user, remoteAddress, role);
		if (message != null) {
			logger.warn("Delete of role [" + role + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		Acl.removeRole(role);

		if (project != null) { // project belonging role
			// The Acl removal happens before this check, so the project update follows a role that
			// is already removed.
			Number roleId = role.getId();
			if (roleId.equals(project.getDefaultMemberRoleId())) {
				// the default role was deleted, so the default role propagation has to be removed
				project.setPropagation(null);
				projectDao.update(project);
			}
		}

		this.eventMulticaster.firePostIdentifiableDeleted(user, remoteAddress, role);
	}

	protected GroupDto getGroupOfProject(ProjectDto project)  {
		GroupDto group = null;
		if (project == null) {
			group = GroupDto.ACCOUNT_GROUP;
		}
		else {
			// A new GroupDto is built on each call from the project's group id, type 2 and the
			// project id given twice.
			group = new GroupDto(project.getGroupId(), Integer.valueOf(2), project.getId(), project.getId());
		}
		return group;
	}

	/**
	 * Rejects a null user or one without an id. For the account group, it checks system_admin and
	 * account_role_admin through Acl.hasUserPermission; for a project group, it checks
	 * project_admin and member_role_admin.
	 */
	public void validate(final UserDto user, final ProjectDto project)
	throws IllegalArgumentException, AccessRightsException
	{
		if (user == null || user.getId() == null) {
			throw new IllegalArgumentException("Unknown user cannot administrate roles");
		}

		Collection<PermissionDto> permissions = new ArrayList<PermissionDto>();
		GroupDto group = this.getGroupOfProject(project);

		// The identity comparison holds because getGroupOfProject returns the ACCOUNT_GROUP
		// constant itself for a null project, and new objects otherwise.
		if (group == GroupDto.ACCOUNT_GROUP) {
			permissions.add(this.permissionDao.findByName("system_admin"));
			permissions.add(this.permissionDao.findByName("account_role_admin"));
		}
		else {
			permissions.add(this.permissionDao.findByName("project_admin"));
			permissions.add(this.permissionDao.findByName("member_role_admin"));
		}

		boolean accessAllowed = Acl.hasUserPermission(user, permissions, group);
		if (!accessAllowed) {
			final String msg = "Account " + user + " is not authorized to administrate roles in group: " + group.getId();
			throw new AccessRightsException(msg);
		}
	}

	protected String getRemoteAddress(final ActionData actionData) {
		// Null when there is no action data or it carries no request.
		final String remoteAddress = actionData != null && actionData.getRequest() != null ? actionData.getRequest().getRemoteAddr() : null;
		return remoteAddress;
	}

	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}

	public void setRoleDao(final RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}

	public void setGroupRolePermissionDao(
			GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

}

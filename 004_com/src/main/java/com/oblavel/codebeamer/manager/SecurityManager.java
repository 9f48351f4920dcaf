package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.RoleListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectMemberChangeListener;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryAccessController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.TransactionStatus;

/**
 * Manager for alterations in security-sensitive objects such as roles,
 * permissions and groups.
 */
public class SecurityManager extends AbstractEntityManagerImpl implements ApplicationContextAware {

	private static final Logger logger = Logger.getLogger(SecurityManager.class);

	public static final Event<RoleListener, BaseEvent<RoleDto, ProjectDto, ActionData>> Created = 
		new Event<RoleListener, BaseEvent<RoleDto, ProjectDto, ActionData>>(RoleListener.class) {

			@Override
			public void notify(RoleListener listener, BaseEvent<RoleDto, ProjectDto, ActionData> event)
					throws VetoException {
				listener.roleCreated(event);
			}

		};

	public static final Event<RoleListener, BaseEvent<RoleDto, ProjectDto, RoleDto>> Updated =
			new Event<RoleListener, BaseEvent<RoleDto, ProjectDto, RoleDto>>(RoleListener.class) {

				@Override
				public void notify(RoleListener listener, BaseEvent<RoleDto, ProjectDto, RoleDto> event)
						throws VetoException {
					listener.roleUpdated(event);
				}

			};

	public static final Event<RoleListener, BaseEvent<RoleDto, ProjectDto, ActionData>> Deleted = 
		new Event<RoleListener, BaseEvent<RoleDto, ProjectDto, ActionData>>(RoleListener.class) {

			@Override
			public void notify(RoleListener listener, BaseEvent<RoleDto, ProjectDto, ActionData> event)
					throws VetoException {
				listener.roleDeleted(event);
			}

		};

	private static final SecurityManager instance = new SecurityManager();

	private UserDao userDao;

	private RoleDao roleDao;

	private GroupDao groupDao;

	private ProjectDao projectDao;

	private PermissionDao permissionDao;

	private GroupUserRoleDao groupUserRoleDao;

	private GroupRolePermissionDao groupRolePermissionDao;

	private ScmRepositoryAccessController scmRepositoryAccessController;

	private TrackerManager trackerManager;

	private TrackerLayoutDao trackerLayoutDao;
	private ApplicationContext applicationContext;

	protected SecurityManager() {
	}

	public static SecurityManager getInstance() {
		return instance;
	}

	/**
	 * Creates a new role.
	 *
	 * @param user The user who wants to create the role. The user's rights will be checked.
	 * @param role New role. (description will be the name if name is empty/null)
	 * @param project The project in the role will work, {@code null} if it's an account role
	 * @param actionData Metadata about the current request.
	 * @param templateRoleId ID of the {@link RoleDto} of which settings this one will based on.
	 * 		(may be {@code null} if this is a new role without template)
	 * @throws ChangeVetoedException If the attempted operation was cancelled by a listener.
	 */
	public void createRole(UserDto user, RoleDto role, ProjectDto project, Collection<PermissionDto> permissions,
			ActionData actionData, Integer templateRoleId) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException {
		checkCanAdministerRoles(user, project);
		// check for license limit
		if (this.licenseCode != null) {
			Number maxRolesPerProject = this.licenseCode.getNumber("maxNumberOfRoles");
			if (maxRolesPerProject != null && maxRolesPerProject.intValue() > 0) {  // limit it defined in the license code
				// project.getId() is dereferenced here, so for an account role (null project) with
				// a positive limit set this line needs a project.
				List<RoleDto> existingRoles = roleDao.findByProjectId(project.getId());
				if (existingRoles != null && existingRoles.size() >= maxRolesPerProject.intValue()) { // needs a veto for this
					throw new ChangeVetoedException(this.licenseCode.getType() + " allows only up to " + maxRolesPerProject.intValue() + " roles per project.");
				}
			}
		}

		// A blank name is replaced by the trimmed description before the duplicate check, so the
		// check and the save use the same name.
		if (StringUtils.isBlank(role.getName())) {
			role.setName(StringUtils.trim(role.getDescription()));
		}
		final GroupDto group = getGroupOfProject(project);
		final RoleDto named = roleDao.findByName(role.getName());
		final RoleDto existing = (named != null && (project == null || projectDao.getProjectRole(project.getId(), named.getId()) != null)) ? named : null;
		if (existing != null) {
			throw new IllegalArgumentException("A role with name '" + role.getName() + "' already exists");
		}

		HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
		// The first fire has the flag true, which gives listeners a chance to veto; a message they
		// return stops the change before anything is written.
		String message = eventMulticaster.fire(Created, new BaseEvent<RoleDto, ProjectDto, ActionData>(
				true, role, project, user, request, actionData));
		if (message != null) {
			logger.warn("Create of role [" + role + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transactionStatus) throws Exception {
				createRole(group, role, templateRoleId, permissions);
				// Tracker field permissions are copied only for project roles built from a
				// template, after createRole has set role.getId().
				if (project != null && templateRoleId != null && templateRoleId > 0) {
					trackerLayoutDao.copyRoleTrackerPermissions(null, transactionStatus, templateRoleId, role.getId(), group.getObjectId());
				}
				assureRolesAccessToProjectMainWikiPages(role, project, permissions);
				// With a template, roleDao.create has already copied the generic permissions,
				// which include the pull-request ones, so they are not reset here.
				if (templateRoleId == null) {
					//if templateRole is specified we already reset the permissions of the pull-requests
					assureRolesAccessToPullRequestTrackers(role, project, permissions);
				}
				return null;
			}
		});

		if (scmRepositoryAccessController != null) {
			scmRepositoryAccessController.addRole(project, role, templateRoleId);
		}
		// The second fire has the flag false and runs after the commit; its return value is
		// ignored because it can no longer cancel anything.
		eventMulticaster.fire(Created, new BaseEvent<RoleDto, ProjectDto, ActionData>(
				false, role, project, user, request, actionData));
	}

	/**
	 * Creates the role, it's generic permissions and assigns it to itself, using the selected role as a mask
	 */
	protected void createRole(GroupDto group, RoleDto role, Integer templateRoleId,
			Collection<PermissionDto> permissions) {
		if (templateRoleId != null && templateRoleId > 0) {
			// if templateRoleId is set the RoleDao will copy the generic permissions
			roleDao.create(role, templateRoleId, true);
		} else {
			roleDao.create(role);
		}

		// role should see itself
		// by convention a user with ID==-1 means "any user in the role"
		groupUserRoleDao.create(new GroupUserRoleDto(group, new UserDto(-1), role));
		
		if (permissions != null) {
			groupRolePermissionDao.update(group.getId(), Collections.singletonList(role), permissions);
		}
	}

	protected void assureRolesAccessToPullRequestTrackers(final RoleDto role, ProjectDto project,
			Collection<PermissionDto> permissions) {
		if (project == null || permissions == null) {
			return;
		}

		final PermissionDto projectScmAdminPermission = permissionDao.findByName("scm_admin");
		final PermissionDto projectScmViewPermission = permissionDao.findByName("scm_view");
		final PermissionDto trackerIssueViewAnyPermission = permissionDao.findByName("issue_view");

		// The role should see pull-request trackers when it has scm_admin or scm_view. Access is
		// read from whether it holds issue_view on each tracker.
		boolean shouldHaveAccessToPullRequestTrackers = permissions.contains(projectScmAdminPermission) || permissions.contains(projectScmViewPermission);
		final List<PermissionDto> scmPermissions = new ArrayList<PermissionDto>();
		scmPermissions.add(projectScmAdminPermission);
		scmPermissions.add(projectScmViewPermission);
		List<TrackerDto> trackers = trackerManager.findByProjectAndTypes(null, project.getId(), Collections.singleton(ScmPullRequestDto.TYPE.getId()));

		for (final TrackerDto tracker : trackers) {
			// group type 3: tracker
			GroupDto group = groupDao.findByTypeAndObjectId(Integer.valueOf(3), tracker.getId());
			List<GroupRolePermissionDto> trackerPermssions = groupRolePermissionDao.findByGroupAndRolePermissionId(group.getId(), role.getId(), trackerIssueViewAnyPermission.getId());
			boolean hasAccessToPullRequestTracker = !trackerPermssions.isEmpty();
			if (logger.isDebugEnabled()) {
				logger.debug("Role " + role + " has access: " + hasAccessToPullRequestTracker +
						" to tracker: " + tracker + " and should : " + shouldHaveAccessToPullRequestTrackers);
			}
			// Rows change only when the wanted state and the current state differ: all of the
			// role's rows on the tracker are deleted, and defaults are assigned only when access
			// is wanted.
			if (shouldHaveAccessToPullRequestTrackers != hasAccessToPullRequestTracker) {
				//there is nothing to do if there are tracker permissions for this role and permissions should include
				//also trackerview
				//otherwise either we must remove granular tracker permissions or reset to default permissions
				groupRolePermissionDao.deleteGroupRolePermission(group.getId(), role.getId(), null);
				if (shouldHaveAccessToPullRequestTrackers) {
					groupRolePermissionDao.assignDefaultPermissions(group, Collections.singleton(role), null);
				}
			}
		}
	}

	/**
	 * The same check is made for the wiki homepage (project_admin/wiki_space_view) and the tracker
	 * homepage (tracker_admin/tracker_view).
	 */
	protected void assureRolesAccessToProjectMainWikiPages(final RoleDto role, ProjectDto project,
			Collection<PermissionDto> permissions) {
		if (project != null && permissions != null) {
			final PermissionDto projectAdminPermission = permissionDao.findByName("project_admin");
			final PermissionDto projectWikiPermission = permissionDao.findByName("wiki_space_view");
			updateProjectWikiPagePermission(role, project.getWikiHomepageId(), permissions, projectAdminPermission, projectWikiPermission);

			final PermissionDto trackerAdminPermission = permissionDao.findByName("tracker_admin");
			final PermissionDto trackerViewPermission = permissionDao.findByName("tracker_view");
			updateProjectWikiPagePermission(role, project.getTrackerHomepageId(), permissions, trackerAdminPermission, trackerViewPermission);
		}
	}

	/**
	 * Updates the project Wiki page permissions if it was misconfigured.
	 * @param role
	 * @param wikiPageId
	 * @param permissions
	 * @param adminPermission
	 * @param viewPermission
	 */
	private void updateProjectWikiPagePermission(final RoleDto role,
			Integer wikiPageId, Collection<PermissionDto> permissions,
			final PermissionDto adminPermission,
			final PermissionDto viewPermission) {
		if (wikiPageId != null) {
			final PermissionDto openDocumentPermission = permissionDao.findByName("document_open");
			final PermissionDto editDocumentPermission = permissionDao.findByName("document_edit");
			if (permissions.contains(adminPermission) || permissions.contains(viewPermission)) {
				// group type 5: wiki page
				GroupDto wikiPageGroup = groupDao.findByTypeAndObjectId(Integer.valueOf(5), wikiPageId);
				List<GroupRolePermissionDto> result = groupRolePermissionDao.findByGroupAndRoleId(wikiPageGroup.getId(), role.getId()); 
				List<PermissionDto> foundPermissions = new ArrayList<PermissionDto>();
				for (GroupRolePermissionDto grp: result) {
					foundPermissions.add(grp.getPermission());
				}				
				// Rows are rewritten only when the page lacks the document permissions that a granted
				// admin or view permission calls for; the role gets document_open, plus document_edit
				// when it holds the admin permission.
				if ((permissions.contains(adminPermission) && !(foundPermissions.contains(openDocumentPermission) && foundPermissions.contains(editDocumentPermission))) ||
					(permissions.contains(viewPermission) && !foundPermissions.contains(openDocumentPermission)))
				{
					List<PermissionDto> wikiPagePermissions = new ArrayList<PermissionDto>();
					wikiPagePermissions.add(openDocumentPermission);
					if (permissions.contains(adminPermission)) {
						wikiPagePermissions.add(editDocumentPermission);
					}
					groupRolePermissionDao.update(wikiPageGroup.getId(), PersistenceUtils.createList(role.getId()), wikiPagePermissions);
				}
			}

		}
	}

	/**
	 * Persists the changes to an existing role.
	 *
	 * @param user The user who wishes to perform this operation.
	 * @param role The role to be updated. ({@link RoleDto#getDescription()}
	 * 		will be the name if name is empty/null)
	 * @param project The project in which the role works.
	 * @param actionData Metadata about the current request.
	 * @throws ChangeVetoedException  If the operation is not allowed.
	 */
	public void updateRole(UserDto user, RoleDto role, ProjectDto project,
			Collection<PermissionDto> permissions, ActionData actionData) throws IllegalArgumentException,
			AccessRightsException, ChangeVetoedException {
		checkCanAdministerRoles(user, project);

		final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
		RoleDto oldRole = roleDao.findById(role.getId());
		// Roles named sysadmin or Project Admin are never updated, and the name checked is the
		// stored one, so a rename cannot get around this.
		if ("sysadmin".equals(oldRole.getName())
				|| "Project Admin".equals(oldRole.getName())) {
			throw new IllegalArgumentException("Settings of role " + oldRole + " cannot be updated");
		}
		if (StringUtils.isBlank(role.getName())) {
			role.setName(StringUtils.trim(role.getDescription()));
		}
		String message = eventMulticaster.fire(Updated, 
				new BaseEvent<RoleDto, ProjectDto, RoleDto>(true, role, project, user, request, oldRole));
		if (message != null) {
			logger.warn("Update of role [" + role + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transactionStatus) throws Exception {
				roleDao.update(role);
				if (permissions != null) {
					GroupDto group = getGroupOfProject(project);
					groupRolePermissionDao.update(group.getId(), Collections.singletonList(role), permissions);
				}
				assureRolesAccessToProjectMainWikiPages(role, project, permissions);
				assureRolesAccessToPullRequestTrackers(role, project, permissions);
				return null;
			}
		});

		if (scmRepositoryAccessController != null) {
			scmRepositoryAccessController.updateRoles(project, role);
		}
		eventMulticaster.fire(Updated,
				new BaseEvent<RoleDto, ProjectDto, RoleDto>(false, role, project, user, request, oldRole));
	}

	public void deleteRole(UserDto user, RoleDto role, ProjectDto project, ActionData actionData)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		checkCanAdministerRoles(user, project);

		final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
		String message = eventMulticaster.fire(Deleted,
				new BaseEvent<RoleDto, ProjectDto, ActionData>(true, role, project, user, request, actionData));
		if (message != null) {
			logger.warn("Delete of role [" + role + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		ProjectDto changed = doInTransaction(new TransactionCallback<ProjectDto>() {
			@Override
			public ProjectDto doInTransaction(TransactionStatus transactionStatus) throws Exception {
				ProjectDto proj = project;
				roleDao.delete(role.getId());
				// Deleting the project's default member role clears that setting and its
				// propagation on a clone, so the caller's ProjectDto is left unchanged.
				if (project != null && project.getDefaultMemberRoleId() != null
						&& project.getDefaultMemberRoleId().equals(role.getId())) {
					proj = project.clone();
					proj.setDefaultMemberRoleId(null);
					proj.setPropagation(null);
					projectDao.update(proj);
				}
				// notify
				projectMembersChanged(proj);
				return proj;
			}
		});

		// The updated project copy goes to the SCM controller and to the listeners.
		if (scmRepositoryAccessController != null) {
			scmRepositoryAccessController.deleteRole(changed, role);
		}
		eventMulticaster.fire(Deleted,
				new BaseEvent<RoleDto, ProjectDto, ActionData>(false, role, changed, user, request, actionData));
	}

	/**
	 * Sets the permissions of a role in the given group
	 * @param user
	 * @param group the group to work in
	 * @param role
	 * @param permissions the list the role should have (replaces any existing row)
	 */
	public void setGroupRolePermissions(UserDto user, GroupDto group, RoleDto role, Collection<PermissionDto> permissions)
			throws IllegalArgumentException, AccessRightsException {

		GroupDto prjGrp = getParentGroup(group);
		// A null project means the account group; the role admin check is skipped when no user is
		// given.
		ProjectDto project = GroupDto.ACCOUNT_GROUP.equals(prjGrp) ? null : projectDao.findById(prjGrp.getObjectId());
		if (user != null) {
			checkCanAdministerRoles(user, project);
		}

		groupRolePermissionDao.update(group.getId(), Collections.singletonList(role), permissions);

		if (scmRepositoryAccessController != null) {
			scmRepositoryAccessController.updateRoles(project, role);
		}
	}

	public void setGroupRoleMembers(UserDto user, GroupDto group, RoleDto role, Collection<?> members,
			boolean updateProjectNotifications) throws IllegalArgumentException, AccessRightsException {
		if (role != null) {
			setGroupRoleMembers(user, group, Collections.singletonMap(role, members), updateProjectNotifications);
		}
	}

	/**
	 * Changes which user belongs to which role in the specified group.
	 *
	 * @param user
	 *            The user whom the operation is attempted by.
	 * @param group
	 *            The group in which the operation is performed.
	 * @param roleMembers
	 *            Defines the members of each role. Users must exist.
	 * @param updateProjectNotifications
	 *            If {@code true} the receivers of the email notifications will be updated based on this
	 * @throws IllegalArgumentException
	 *             Maybe if the provided users are not found.
	 */
	public void setGroupRoleMembers(UserDto user, GroupDto group, final Map<RoleDto, Collection<?>> roleMembers,
			boolean updateProjectNotifications) throws IllegalArgumentException, AccessRightsException {
		GroupDto prjGrp = getParentGroup(group);
		ProjectDto project = GroupDto.ACCOUNT_GROUP.equals(prjGrp) ? null : projectDao.findById(prjGrp.getObjectId());
		if (user != null) {
			checkCanAdministerRoles(user, project);
		}

		// Access is checked before this early return, so an empty request still throws for a user
		// without rights.
		if (prjGrp == null || roleMembers == null || roleMembers.size() <= 0) {
			return; // nothing to save
		}

		// since we want to make this with a single SQL statement execution we cannot call deletion everywhere
		final GroupDto prjGrp2 = prjGrp;
		Collection<RoleDto> changedRoles = doInTransaction(new TransactionCallback<List<RoleDto>>() {
			@Override
			public List<RoleDto> doInTransaction(TransactionStatus transactionStatus) throws Exception {
				List<RoleDto> roles = getGroupRoles(prjGrp2);
				// Narrows to roles that both belong to this group and are keys of roleMembers, so
				// roles the caller did not list keep their members; keys not in the group are
				// ignored.
				roles.retainAll(roleMembers.keySet()); // the provided role list may not contain all roles from the group, so we change only those roles in this group
				if (roles.size() > 0) { // there were required update
			// deletion should be made inside the transaction too, because we have problem with the "role-less' members, it we lose the transaction, we lose the power to delete, we should rollback
					// since the deletion by group and ANY role is not possible XD
					groupUserRoleDao.delete(prjGrp2.getId(), null, roles);
					List<GroupUserRoleDto> groupMemberRoles = new ArrayList<GroupUserRoleDto>();
					for (RoleDto role : roles) {
						// The raw cast lets the member collection hold either users or IDs,
						// whatever userDao.findById accepts; an unknown user simply does not come
						// back in the result.
						List<UserDto> members = userDao.findById((Collection) roleMembers.get(role));
						if (members != null && members.size() > 0) {
							for (UserDto member : members) {
								groupMemberRoles.add(new GroupUserRoleDto(prjGrp2, member, role));
							}
						} else
						/*
						 * if the members list is empty we should stop to allow the administrator to regret their mistake, rollback the transaction, but give to an error message
						 */
						if (project != null) {
							// TODO should not remove the project admin everywhere (any group in the project), just from this group
							if ("Project Admin".equals(role.getName())) {
								// Thrown inside the transaction, so the preceding delete is rolled
								// back and the Project Admin role keeps its old members. The
								// message is a key, not display text.
								throw new IllegalArgumentException("error.project.noadmin.would.exist");
							}
						} else {
							// At account level the same guard protects sysadmin; for an emptied
							// role with any other name the loop falls through and adds the ANY
							// user.
							if ("sysadmin".equals(role.getName())) {
								throw new IllegalArgumentException("error.nosysadmin.would.exist");
							}
						}
						/*
						 * the ANY user will be member of every empty role
						 */
						groupMemberRoles.add(new GroupUserRoleDto(prjGrp2, new UserDto(-1), role));
					}
					// All new memberships are written in one call after every role has been
					// checked, so a rejected role leaves nothing half written.
					groupUserRoleDao.create(prjGrp2.getId(), groupMemberRoles);
					if (project != null && updateProjectNotifications) { // we must be sure that only the new members will receive the notification
						projectMembersChanged(project);
					}
				}
				return roles;
			}
		});

		// SCM sync runs only after the transaction has committed, and only when
		// updateProjectNotifications is set.
		if (changedRoles != null && changedRoles.size() > 0 && scmRepositoryAccessController != null && updateProjectNotifications) {
			scmRepositoryAccessController.updateMembers(Collections.singletonMap(project, changedRoles));
		}
	}

	public void setGroupMemberRoles(UserDto user, GroupDto group, UserDto member, Collection<?> roles,
			boolean updateProjectNotifications) throws IllegalArgumentException, AccessRightsException {
		if (member != null && member.getId() != null && member.getId() > 0) {
			setGroupMemberRoles(user, group, Collections.singletonMap(member, roles), updateProjectNotifications);
		} else {
			throw new IllegalArgumentException("Member (ID) must not be null");
		}
	}

	/**
	 * Defines the roles that the provided members belong to. The provided list
	 * replaces the old memberships of users in this group, it is not an
	 * addition.
	 *
	 * @param user
	 *            The user whom the operation is attempted by.
	 * @param group
	 *            The id of the account or project groups in which to operate.
	 * @param memberRoles
	 *            The roles each member will belong to. Empty/{@code null} roles mean:
	 *            no roles.
	 * @param updateProjectNotifications
	 *            If {@code true} the receivers of the email notifications will be updated based on this
	 * @throws IllegalArgumentException
	 *             Maybe if the provided users are not found.
	 */
	public void setGroupMemberRoles(UserDto user, GroupDto group, final Map<UserDto, Collection<?>> memberRoles,
			boolean updateProjectNotifications) throws IllegalArgumentException, AccessRightsException {

		GroupDto prjGrp = getParentGroup(group);
		ProjectDto project = GroupDto.ACCOUNT_GROUP.equals(prjGrp) ? null
				: projectDao.findById(prjGrp.getObjectId());
		if (user != null) {
			checkCanAdministerRoles(user, project);
		}

		if (prjGrp == null || memberRoles == null || memberRoles.size() <= 0) {
			return; // nothing to save
		}
		// Entries without a positive ID are removed from the caller's map itself, so the caller
		// sees the change. A map that cannot be modified would fail here.
		for (Iterator<UserDto> it = memberRoles.keySet().iterator(); it.hasNext();) {
			UserDto member = it.next();
			if (member == null || member.getId() == null || member.getId() <= 0) {
				it.remove();
			}
		}
		if (memberRoles.size() <= 0) {
			return; // nothing to save
		}

		final GroupDto prjGrp2 = prjGrp;
		Collection<RoleDto> changedRoles = doInTransaction(new TransactionCallback<Set<RoleDto>>() {
			@Override
			public Set<RoleDto> doInTransaction(TransactionStatus transactionStatus) throws Exception {
				// TODO do we want used roles only??? do we have permission to see them?
				Map<Integer, RoleDto> roles = PersistenceUtils.createLookupMap(getGroupRoles(prjGrp2));
				// The old roles are read before the delete because they are needed to tell which
				// roles were added and which were revoked.
				Map<UserDto, Set<RoleDto>> oldMemberRoles = groupUserRoleDao.getGroupUsersInRole(
						Collections.singletonList(prjGrp2.getId()), null, memberRoles.keySet(), false).get(prjGrp2.getId());
				if (oldMemberRoles == null) {
					oldMemberRoles = Collections.emptyMap();
				}
				Set<RoleDto> result = new HashSet<RoleDto>();

				// All listed members are removed from the group at once, which makes the given
				// roles a replacement and not an addition; a member mapped to empty or null roles
				// ends with no role.
				groupUserRoleDao.delete(prjGrp2.getId(), memberRoles.keySet(), null);

				List<GroupUserRoleDto> groupMemberRoles = new ArrayList<GroupUserRoleDto>();
				for (Map.Entry<UserDto, Collection<?>> memberAndRoles : memberRoles.entrySet()) {
					UserDto member = memberAndRoles.getKey();
					Set<RoleDto> oldRoles = oldMemberRoles.get(member);
					List<Integer> roleIds = PersistenceUtils.grabIds(memberAndRoles.getValue());
					if (roleIds != null && roleIds.size() > 0) {
						for (Integer roleId : roleIds) {
							// Role IDs that do not belong to this group are skipped without an
							// error.
							RoleDto role = roles.get(roleId);
							if (role != null) {
								groupMemberRoles.add(new GroupUserRoleDto(prjGrp2, member, role));
								// Removing the role from oldRoles leaves only the roles the member
								// is losing; a role that was kept is neither counted as a change
								// nor treated as revoked.
								if (oldRoles == null || !oldRoles.remove(role)) { // not yet had the role
									result.add(role);
								}
							}
						}
					}
					// Roles still left in oldRoles were revoked by this call and count as changes,
					// so SCM access is updated for them as well.
					if (oldRoles != null && oldRoles.size() > 0) { // has role
																	// assigned,
																	// so
																	// include in
																	// changes to
																	// eliminate
																	// it
						result.addAll(oldRoles);
					}
				}
				groupUserRoleDao.create(prjGrp2.getId(), groupMemberRoles);

				// Because of the removals above, oldMemberRoles now holds only revoked roles.
				// Example: old {A, Project Admin} and new {A} leave {Project Admin} here.
				Set<String> revokedRoles = PersistenceUtils.grabNames(oldMemberRoles.values().toArray(new Set[oldMemberRoles.size()]));
				if (revokedRoles != null && revokedRoles.size() > 0) {
					if (project != null) {
						// This runs after the create, so the lookup sees the new memberships; the
						// exception rolls back both the delete and the create.
						if (revokedRoles.contains("Project Admin")
								&& groupUserRoleDao.findUsersByGroupAndRoles(prjGrp2.getId(), Collections.singleton("Project Admin"), false).isEmpty()) {
							throw new IllegalArgumentException("error.project.noadmin.would.exist");
						}
					} else {
						if (revokedRoles.contains("sysadmin")
								&& groupUserRoleDao.findUsersByGroupAndRoles(prjGrp2.getId(), Collections.singleton("sysadmin"), false).isEmpty()) {
							throw new IllegalArgumentException("error.nosysadmin.would.exist");
						}
					}
				}

				if (project != null && updateProjectNotifications) { // we must be sure that only the new members will receive the notification
					projectMembersChanged(project);
				}
				return result;
			}
		});

		if (project != null && changedRoles != null && changedRoles.size() > 0 && scmRepositoryAccessController != null && updateProjectNotifications) {
			scmRepositoryAccessController.updateMembers(Collections.singletonMap(project, changedRoles));
		}
	}

	/**
	 * Notifies {@link ProjectMemberChangeListener} implementations about the membership.
	 *
	 * @param project
	 * @throws Exception
	 */
	protected void projectMembersChanged(ProjectDto project) throws Exception {
		// Listeners get every project member, removed members included, and the call is skipped
		// when there is no application context.
		if (project != null && project.getId() != null && applicationContext != null) {
			Map<String, ProjectMemberChangeListener> listeners = applicationContext.getBeansOfType(ProjectMemberChangeListener.class);
			if (listeners != null && listeners.size() > 0) {
				List<UserDto> members = userDao.findByProjectId(null, project.getId(), true); // removed members will be included
				for (ProjectMemberChangeListener listener : listeners.values()) {
					listener.projectMembersChanged(project, members);
				}
			}
		}
	}

	/**
	 * Get the real persisted parent group of the given group.
	 *
	 * @param group group
	 * @return the found project group, or the account group if there is none.
	 */
	protected GroupDto getParentGroup(GroupDto group) {
		if (group == null || GroupDto.ACCOUNT_GROUP.equals(group)
				|| GroupDto.ACCOUNT_GROUP.getTypeId().equals(group.getTypeId())) {
			return GroupDto.ACCOUNT_GROUP;
		}
		Integer projId = (GroupDao.PROJECT_TYPE.equals(group.getTypeId()) && group.getObjectId() != null) ? group.getObjectId() : group.getProjectId();
		if (projId != null) {
			ProjectDto project = projectDao.findById(projId);
			return (project != null) ? getGroupOfProject(project) : GroupDto.ACCOUNT_GROUP;
		}
		if (group.getId() == null && group.getTypeId() != null && group.getObjectId() != null) {
			group = groupDao.findByTypeAndObjectId(group.getTypeId(), group.getObjectId());
			return (group != null && group.getProjectId() != null) ? getParentGroup(group) : GroupDto.ACCOUNT_GROUP;
		}
		// find the project level parent group
		GroupDto parentGroup = groupDao.findProjectGroupById(group.getId());
		return (parentGroup != null && parentGroup.getId() != null) ? parentGroup : GroupDto.ACCOUNT_GROUP;
	}

	/**
	 * The roles of a project group (the roles defined in the project), or all roles for the account group.
	 */
	protected List<RoleDto> getGroupRoles(GroupDto group) {
		if (group == null || GroupDto.ACCOUNT_GROUP.equals(group) || group.getObjectId() == null) {
			return new ArrayList<RoleDto>(roleDao.findAll());
		}
		return new ArrayList<RoleDto>(roleDao.findById(projectDao.getProjectRoles(group.getObjectId()).keySet()));
	}

	/**
	 * @param project if {@code null} the account-level group is returned
	 */
	protected GroupDto getGroupOfProject(ProjectDto project) {
		GroupDto group = null;
		if (project == null) {
			group = GroupDto.ACCOUNT_GROUP;
		} else {
			// group type 2: project
			group = new GroupDto(project.getGroupId(), Integer.valueOf(2),
					project.getId(), project.getId());
		}
		return group;
	}
	
	public boolean canAdministerRoles(UserDto user, ProjectDto project) {
		if (user == null || user.getId() == null) {
			return false;
		}

		final GroupDto group = getGroupOfProject(project);
		final EntityCache cache = EntityCache.getInstance(user);
		// Identity comparison works only because getGroupOfProject returns the ACCOUNT_GROUP
		// constant itself.
		if (group == GroupDto.ACCOUNT_GROUP) {
			// Either permission in each pair is enough: system or account role admin at account
			// level, project or member role admin at project level.
			return cache.hasPermission(UserPermission.system_admin, UserPermission.account_role_admin);
		} else {
			return cache.hasPermission(project, ProjectPermission.project_admin, ProjectPermission.member_role_admin);
		}
	}

	/**
	 * @throws AccessRightsException if the specified user is not an admin of
	 *         the specified project and of course not an admin of the account.
	 */
	public void checkCanAdministerRoles(UserDto user, ProjectDto project) throws AccessRightsException {
		boolean canAdmin = canAdministerRoles(user, project);
		if (!canAdmin) {
			String msg = "Account " + user + " is not authorized to administrate roles in:" + project;
			throw new AccessRightsException(msg);
		}
	}

	protected String getRemoteAddress(ActionData actionData) {
		String remoteAddress = actionData != null && actionData.getRequest() != null ?
				actionData.getRequest().getRemoteAddr() : null;
		return remoteAddress;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setRoleDao(RoleDao roleDao) {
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

	public void setGroupUserRoleDao(GroupUserRoleDao groupUserRoleDao) {
		this.groupUserRoleDao = groupUserRoleDao;
	}

	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}

	public void setScmRepositoryAccessController(ScmRepositoryAccessController scmRepositoryAccessController) {
		this.scmRepositoryAccessController = scmRepositoryAccessController;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * @param trackerManager the trackerManager to set
	 */
	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

}

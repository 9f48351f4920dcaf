/*
 * Integration tests for the project manager covering create, read, update and delete,
 * administrator lookup, the finder methods, template-based copying, adding users and per-role
 * object permissions. Each test works on inherited managers, DAOs and fixture finders, plus
 * factories for fresh objects. The template helper first prepares the template project (a role
 * grant, propagation, notification settings, association types), then copies it in full and
 * compares the copy with the template, area by area. It then copies the template again with a
 * selection map and checks that only the chosen objects arrive. The forum manager arrives through
 * its setter and must be set before either template test runs.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ForumManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ChatStatsDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.LinkedRoleDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.predicate.IdEqualsPredicate;
import com.oblavel.codebeamer.persistence.util.predicate.NameEqualsPredicate;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.log4j.Logger;

/**
 * Inherits the managers, DAOs, fixture finders such as findPopulatedUser, and the garbage list
 * from the base test class; every test below relies on them.
 */
public class ProjectManagerTests extends AbstractManagerTests {

	/**
	 * Injected through setForumManager and used only by createProjectByTemplate, to list, load and
	 * count forums of the template and the copies.
	 */
	private ForumManager forumManager;

    /**
     * One mock action context per test instance, passed to create, update and delete in testCrud
     * and testAddUser; the template helper builds its own ActionData from a mock HTTP request
     * instead.
     */
    protected ActionData actionData = MockObjectFactory.createActionData();

	/**
	 * Runs one project through its whole life: plain creation with its generated wiki pages,
	 * creation from that project as a template, update, and delete. It then checks that deleting
	 * through the manager also removed the project's groups and roles.
	 */
	public void testCrud() throws AccessRightsException, ChangeVetoedException {
		UserDto user = findPopulatedUser();

		ProjectDto project = TestObjectFactory.createProject();
		project.setCreatedBy(user);

		// The following assertion relies on create writing the generated id back into the same
		// object that was passed in.
		projectManager.create(user, project, actionData);
		assertTrue(project.getId().intValue() > 0);

		ProjectDto project2 = projectManager.findById(user, project.getId());
		assertNotNull(project2);
		assertNotNull(project2.getId());
		// The reloaded project must equal the created one on every bean property except the names
		// listed, so a property that does not survive the create and findById round trip fails
		// here.
		assertBeanEquals(project, project2, "class", "groupId");

		// Check if homepage has been created
		WikiPageDto wikiHomePage = wikiPageManager.findById(user, project2.getWikiHomepageId());
		assertNotNull(wikiHomePage);
		assertEquals(6, wikiHomePage.getTypeId().intValue());
		assertTrue(wikiHomePage.isProjectPage());
		assertTrue(wikiHomePage.isProjectHomePage());

		// Check if navigation page has been created
		WikiPageDto navigationBarPage = wikiPageManager.findById(user, wikiHomePage.getGenericReferenceId());
		assertNotNull(navigationBarPage);
		assertEquals(7, navigationBarPage.getTypeId().intValue());
		assertTrue(!navigationBarPage.isProjectPage());
		assertTrue(navigationBarPage.isProjectNavigationBarPage());

		// Check if tracker homepage has been created
		WikiPageDto trackerHomePage = wikiPageManager.findById(user, project2.getTrackerHomepageId());
		assertNotNull(trackerHomePage);
		assertEquals(11, trackerHomePage.getTypeId().intValue());
		assertTrue(trackerHomePage.isTrackerPage());
		assertTrue(trackerHomePage.isTrackerHomePage());

        // -----------------------------------------------------------------------------
		// Test project creation based on template.

		ProjectDto projectTemplated = TestObjectFactory.createProject();
		projectTemplated.setCreatedBy(user);

		// Same creation with the first project's id as template and a null selection map. The
		// checks below only cover the generated wiki pages; copied content is checked in
		// createProjectByTemplate.
		projectManager.create(user, projectTemplated, actionData, project.getId(), null);
		assertTrue(projectTemplated.getId().intValue() > 0);

		ProjectDto projectTemplated2 = projectManager.findById(user, projectTemplated.getId());
		assertNotNull(projectTemplated2);
		assertNotNull(projectTemplated2.getId());
		assertBeanEquals(projectTemplated, projectTemplated2, "class", "groupId", "trackerHomepageId", "wikiHomepageId");

		// Check if homepage has been created
		WikiPageDto wikiHomePageTemplated = wikiPageManager.findById(user, projectTemplated2.getWikiHomepageId());
		assertNotNull(wikiHomePageTemplated);
		assertEquals(6, wikiHomePageTemplated.getTypeId().intValue());
		assertTrue(wikiHomePageTemplated.isProjectPage());
		assertTrue(wikiHomePageTemplated.isProjectHomePage());

		// Check if navigation page has been created
		WikiPageDto navigationBarPageTemplated = wikiPageManager.findById(user, wikiHomePageTemplated.getGenericReferenceId());
		assertNotNull(navigationBarPageTemplated);
		assertEquals(7, navigationBarPageTemplated.getTypeId().intValue());
		assertTrue(!navigationBarPageTemplated.isProjectPage());
		assertTrue(navigationBarPageTemplated.isProjectNavigationBarPage());

		// Check if tracker homepage has been created
		WikiPageDto trackerHomePageTemplated = wikiPageManager.findById(user, projectTemplated2.getTrackerHomepageId());
		assertNotNull(trackerHomePageTemplated);
		assertEquals(11, trackerHomePageTemplated.getTypeId().intValue());
		assertTrue(trackerHomePageTemplated.isTrackerPage());
		assertTrue(trackerHomePageTemplated.isTrackerHomePage());

        // -----------------------------------------------------------------------------

		// Modify the project
		project.setDescription("This is only the second one.");
		projectManager.update(user, project, actionData);

		ProjectDto project3 = projectManager.findById(user, project.getId());
		assertBeanEquals(project, project3, "class", "description", "groupId", "wikiHomepageId");

		// Check Group and Roles.
		List<GroupDto> groups = groupDao.findAllByProjectId(project.getId());
		assertFalse(groups.isEmpty());

		List<RoleDto> roles = roleDao.findByProjectId(project.getId());
		assertFalse(roles.isEmpty());

		// Delete the project
		projectManager.delete(user, project.getId(), actionData);
		assertNull(projectManager.findById(user, project.getId()));

		// Group and Roles must be deleted as well.
		groups = groupDao.findAllByProjectId(project.getId());
		assertEquals(0, groups.size());

		roles = roleDao.findByProjectId(project.getId());
		assertEquals(0, roles.size());

		// Both projects are finally removed through the DAO so the test leaves no projects behind;
		// the templated one is never deleted through the manager.
		projectDao.delete(project.getId());

		projectDao.delete(projectTemplated.getId());
	}

	/**
	 * findAdministratorUsers maps each given project id to its admin users. With a one-item list
	 * the map must have exactly one entry, the set must contain the project's creator, and every
	 * admin needs a non-blank email.
	 */
	public void testFindAdministratorUsers() {

		ProjectDto project = findPopulatedProject();
		List<ProjectDto> projects = PersistenceUtils.createSingleItemList(project);

		Map<Integer, Set<UserDto>> allAdmins = projectManager.findAdministratorUsers(projects);
		assertEquals(1, allAdmins.size());
		Set<UserDto> admins = allAdmins.get(project.getId());
		assertFalse(admins.isEmpty());
		assertTrue(admins.contains(project.getCreatedBy()));
		for (UserDto adminUser : admins) {
			assertTrue(StringUtils.isNotBlank(adminUser.getEmail()));
		}
	}

	/**
	 * Relies on the populated fixture: the findAll overload with TRUE and the working-set lookup
	 * must each return at least two projects for the fixture user. The list overload of findById
	 * must return exactly the one requested project.
	 */
	public void testFinders() {
		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();

		List<ProjectDto> projects = projectManager.findAll(user);
		assertTrue(projects.size() > 0);

		projects = projectManager.findAll(user, Boolean.TRUE);
		assertTrue(projects.size() >= 2);

		ProjectDto project2 = projectManager.findById(user, project.getId());
		assertEquals(project.getId(), project2.getId());

		projects = projectManager.findById(user, PersistenceUtils.createSingleItemList(project.getId()));
		assertEquals(1, projects.size());
		assertEquals(project.getId(), projects.get(0).getId());

		projects = projectManager.findByUserWorkingSet(user);
		assertTrue(projects.size() >= 2);
	}

	/**
	 * Create Project by template with given User.
	 * 
	 * @throws Exception
	 */
    public void testTemplateBasedCreationByAdmin() throws Exception {
        // The clone is read only for its creator, who runs the copy; the helper loads and clones
        // the template again itself.
        ProjectDto templateProject = (ProjectDto)findPopulatedProject().clone();
        createProjectByTemplate(templateProject.getCreatedBy());
    }

    /**
     * Prepares the template project, copies it in full with a null selection and compares every
     * area. It deletes that copy, copies again using selectedObjects, and checks that only the
     * selected users, trackers and forums arrive. The executor creates both copies; the template's
     * creator is used to read results back. Notification settings come from random draws, so the
     * assertions compare template and copy rather than fixed counts.
     */
    private void createProjectByTemplate(UserDto executor) throws Exception {
        ProjectDto templateProject = (ProjectDto)findPopulatedProject().clone();
        
        // Maps an entity type key to the ids to copy. It is filled with odd user, tracker and
        // forum ids plus a null artifact entry, and is used only by the second, selective
        // creation.
        Map<Integer, Collection<Integer>> selectedObjects = new HashMap<Integer, Collection<Integer>>();
        
        // assigning a test role to the template project to check if it is preserved when copying
        GroupDto templateProjectGroup = Acl.findGroup(templateProject.getId().intValue(), 2);
        Collection<RoleDto> templateProjectRoles = Acl.getGroupRoles(templateProjectGroup);
        RoleDto sysadminRole = Acl.findRole("sysadmin");
        for (RoleDto role : templateProjectRoles) {
            // The first role named "Project Admin" becomes the default member role and is linked
            // to the sysadmin role, so the copy can be checked for both the default role and the
            // grant.
            if ("Project Admin".equals(role.getName())) {
                templateProject.setDefaultMemberRoleId(role.getId());

                // Create a LinkedRole (grant) from ProjectAdmin to Sysadmin
                LinkedRoleDto grant = new LinkedRoleDto();
                grant.setParentRole(role);
                grant.setChildRole(sysadminRole);
                // Any throwable from creating the grant is ignored, so the later check only needs
                // the grant to exist afterwards, whether or not this call created it.
                try {
                    linkedRoleDao.create(grant);
                } catch (Throwable ignored) {
                }
                break;
            }
        }
        // Stored on the template so the copy's propagation can be asserted to be "A".
        templateProject.setPropagation("A");
        projectDao.update(templateProject);

        
        // select the users for copy: every odd user
        List<Integer> selectedIds = new ArrayList<Integer>();
        Collection<UserDto> templateUsers = Acl.getGroupUsers(templateProjectGroup);
        for (UserDto user : templateUsers) {
        	// Odd ids are selected: for members 3, 4 and 7, only 3 and 7 go into the USER_TYPE
        	// list.
        	if ((user.getId() % 2) != 0) {
        		selectedIds.add(user.getId());
        	}
        }
        selectedObjects.put(EntityCache.USER_TYPE, selectedIds);
        
        // select the trackers for copy: every odd tracker
        selectedIds = new ArrayList<Integer>();
        List<TrackerDto> trackers = trackerManager.findByProject(templateProject.getCreatedBy(), templateProject);
        // Notifications for all trackers are gathered here and stored with one
        // setNotificationConfig call after the loop.
        List<TrackerNotificationDto> roleTrackerNotifications = new ArrayList<TrackerNotificationDto>();
        for (TrackerDto tracker : trackers) {
        	// create role tracker notifications for each role-tracker combination
        	// with 30% probability drop (not turned on)
        	for (RoleDto role : templateProjectRoles) {
        		// The item is never saved; it only carries the tracker, tying the notification to
        		// it.
        		TrackerItemDto dummyTrackerItem = new TrackerItemDto();
        		dummyTrackerItem.setTracker(tracker);
        		
        		TrackerNotificationDto notification = new TrackerNotificationDto();
        		notification.setTrackerItem(dummyTrackerItem);
        		notification.setRole(role);
        		notification.setNotified(Boolean.TRUE);
        		
        		// nextFloat returns a value in [0, 1), so about 70% of role-tracker pairs get a
        		// notification and the exact set differs between runs.
        		if (RandomUtils.nextFloat() > 0.3) {
        			roleTrackerNotifications.add(notification);
        		}
        	}
        	
        	if ((tracker.getId() % 2) != 0) {
        		selectedIds.add(tracker.getId());
        	}
        }
        trackerDao.setNotificationConfig(roleTrackerNotifications);
        
        selectedObjects.put(EntityCache.TRACKER_TYPE, selectedIds);

        // select the forums for copy: every odd forum
        selectedIds = new ArrayList<Integer>();
        List<Integer> forums = forumManager.findForumIdsByUserAndProject(templateProject.getCreatedBy(), templateProject);
        for (Integer forumId : forums) {
        	ForumDto forum = forumManager.findById(templateProject.getCreatedBy(), forumId);
        	
        	// create role forum notifications for each role-forum combination with 30% probability drop
        	List<ForumNotificationDto> roleForumNotifications = new ArrayList<ForumNotificationDto>();
        	for (RoleDto role : templateProjectRoles) {
        		ForumNotificationDto notification = new ForumNotificationDto();
        		notification.setForum(forum);
        		notification.setRole(role);
        		notification.setNotified(Boolean.TRUE);
        		
        		if (RandomUtils.nextFloat() > 0.3) {
        			roleForumNotifications.add(notification);
        		}
        	}
        	// Unlike trackers, forum notifications are stored once per forum inside the loop.
        	forumDao.setNotificationConfig(roleForumNotifications);
        	
        	// Forums of type id 4 get an association type scoped to the template group. Its single
        	// filter targets that forum's own group (group type 4) with type 11, so the full copy
        	// can be checked for a matching association on the copied forum.
        	if (forum.getType().getId().intValue() == 4) {
    			AssociationTypeDto newsRef = new AssociationTypeDto();
				ObjectFilterDto newsFilter = new ObjectFilterDto();
        		GroupDto forumGrp = Acl.findGroup(forum.getId().intValue(), 4);
				newsFilter.setType(new Integer(11));
				newsFilter.setDomain(forumGrp);

				newsRef.setName("Recent " + forum.getName() + " posts");
				newsRef.setDescription("Recent posts from forum " + forum.getName());
				newsRef.setScope(templateProjectGroup);
				newsRef.setFilters(PersistenceUtils.createSingleItemList(newsFilter));

				associationDao.createType(newsRef);
        	}
        	
        	if ((forumId % 2) != 0) {
        		selectedIds.add(forumId);
        	}
        }
        selectedObjects.put(EntityCache.FORUM_TYPE, selectedIds);

        // Artifacts are mapped to null; the selective copy is still expected to have as many
        // type-2 artifacts (directories) as the template.
        selectedObjects.put(EntityCache.ARTIFACT_TYPE, null);

        ProjectDto newProject = TestObjectFactory.createProject();
        projectManager.create(executor, newProject, new ActionData(MockObjectFactory.createHttpServletRequest()), templateProject.getId(), null);
        // Registering the project in the inherited garbage list hands its removal to the base
        // class.
        garbage.add(newProject);
        newProject = projectManager.findById(templateProject.getCreatedBy(), newProject.getId());

		assertEquals("Propagation not copied", "A", newProject.getPropagation());

		// Check Group, Roles, permissions and LinkedRoles
		GroupDto newProjectGroup = Acl.findGroup(newProject.getId().intValue(), 2);

		Collection<RoleDto> newProjectRoles = Acl.getGroupRoles(newProjectGroup);
		// Role counts must match, and each copied role is then paired with a template role by
		// name, so role names must be unique within the template group for the pairing to be
		// exact.
		assertEquals(templateProjectRoles.size(), newProjectRoles.size());

		RoleDto dfltTemplateProjectRole = roleDao.findById(templateProject.getDefaultMemberRoleId());
		assertNotNull(dfltTemplateProjectRole.getName());
		assertNotNull(newProject.getDefaultMemberRoleId());
		
		RoleDto dfltNewProjectRole = roleDao.findById(newProject.getDefaultMemberRoleId());
		assertNotNull(dfltNewProjectRole.getName());
		
		assertEquals(dfltTemplateProjectRole.getName(), dfltNewProjectRole.getName());
		
		for (RoleDto newRole : newProjectRoles) {
			RoleDto templateRole = (RoleDto) CollectionUtils.find(templateProjectRoles, new NameEqualsPredicate(newRole.getName()));
			assertNotNull(templateRole);
			assertEquals(templateRole.getDescription(), newRole.getDescription());
			
			List<GroupRolePermissionDto> newRolePermissions = Acl.getGroupRolePermissions(newProjectGroup, newRole);
			List<GroupRolePermissionDto> templateRolePermissions = Acl.getGroupRolePermissions(templateProjectGroup, templateRole);
			assertEquals(newRolePermissions.size(), templateRolePermissions.size());
			
			// Each copied permission grant is paired with the template grant of the same
			// permission name by a linear search. Each grant must belong to its own project's
			// group, and name, details and description must match.
			for (GroupRolePermissionDto newRolePermission : newRolePermissions) {
				PermissionDto newPermission = Acl.findPermission(newRolePermission.getPermission().getId());
				
				GroupRolePermissionDto templateRolePermission = null;
				PermissionDto templatePermission = null;
				for (GroupRolePermissionDto rolePermission : templateRolePermissions) {
					PermissionDto permission = Acl.findPermission(rolePermission.getPermission().getId());
					if (permission.getName().equals(newPermission.getName())) {
						templateRolePermission = rolePermission;
						templatePermission = permission;
						break;
					}
				}
				
				assertNotNull(templateRolePermission);
				assertEquals(newProjectGroup.getId(), newRolePermission.getGroup().getId());
				assertEquals(templateProjectGroup.getId(), templateRolePermission.getGroup().getId());
				
				assertEquals(templatePermission.getName(), newPermission.getName());
				assertEquals(templatePermission.getDetails(), newPermission.getDetails());
				assertEquals(templatePermission.getDescription(), newPermission.getDescription());
			}
			
			// The grant prepared on the template must reappear on the copied Project Admin role,
			// linking it to the same sysadmin role.
			if ("Project Admin".equals(newRole.getName())) {
				List<LinkedRoleDto> grants = linkedRoleDao.findByParentRoleId(newRole.getId());
				assertFalse(grants.isEmpty());
				
				boolean found = false;
				for (LinkedRoleDto grant : grants) {
					if (sysadminRole.equals(grant.getChildRole())) {
						found = true;
						break;
					}
				}

				assertTrue("LinkedRole ProjectAdmin -> SysAdmin not found", found);
			}
		}

		// Check users copied
        Collection<UserDto> newUsers = Acl.getGroupUsers(newProjectGroup);
        assertEquals(templateUsers.size(), newUsers.size());

		// Check for user and role membership assignments
		for (UserDto newUser : newUsers) {
			// Users are matched by id, so the full copy is expected to add the same user accounts
			// as members rather than new users.
			UserDto templateUser = (UserDto) CollectionUtils.find(templateUsers, new IdEqualsPredicate(newUser.getId()));
			
			List<RoleDto> newUserRoles = Acl.getUserGroupRoles(newUser, newProjectGroup);
			List<RoleDto> templateUserRoles = Acl.getUserGroupRoles(templateUser, templateProjectGroup);
			// A copied member may hold more roles than in the template but not fewer. Each of its
			// roles must match by name a role the template user holds in the template group.
			assertTrue("User " + newUser + " has only " + newUserRoles.size() + " roles instead of " + templateUserRoles.size(), 
						newUserRoles.size() >= templateUserRoles.size());
			
			for (RoleDto newUserRole : newUserRoles) {
				RoleDto tempalteUserRole = (RoleDto) CollectionUtils.find(templateUserRoles, new NameEqualsPredicate(newUserRole.getName()));
				assertTrue(Acl.isUserInRole(templateUser, tempalteUserRole, templateProjectGroup));
			}
		}

		// Check trackers
        List<TrackerDto> newTrackers = trackerManager.findByProject(newProject.getCreatedBy(), newProject);
        List<TrackerDto> templateTrackers = trackerManager.findByProject(templateProject.getCreatedBy(), templateProject);
        assertEquals(templateTrackers.size(), newTrackers.size());

		for (TrackerDto newTracker : newTrackers) {
            TrackerDto templateTracker = (TrackerDto) CollectionUtils.find(templateTrackers, new NameEqualsPredicate(newTracker.getName()));
			assertNotNull(templateTracker);
			
			// TODO: check for templateId.
			
			assertEquals(templateTracker.getDescription(), newTracker.getDescription());
			assertEquals(templateTracker.getType().getName(), newTracker.getType().getName());

			// Check for workflows
			assertEquals(templateTracker.isUsingWorkflow(), newTracker.isUsingWorkflow());
			
			// Layout fields are read with the roles each project's creator holds in that project's
			// group, then paired by label; visibility, input type, columns, colspan and
			// editability must match.
			List<RoleDto> newUserProjectRoles = Acl.getUserGroupRoles(newProject.getCreatedBy(), newProjectGroup);
			List<TrackerLayoutLabelDto> newFields = trackerLayoutDao.findByTrackerAndRoles(newTracker.getId(), newUserProjectRoles, null).getFields();
			
			List<RoleDto> templateUserProjectRoles = Acl.getUserGroupRoles(templateProject.getCreatedBy(), templateProjectGroup);
			List<TrackerLayoutLabelDto> templateFields = trackerLayoutDao.findByTrackerAndRoles(templateTracker.getId(), templateUserProjectRoles, null).getFields();
			
			assertFalse(newFields.isEmpty());
			assertFalse(templateFields.isEmpty());
			assertEquals(templateFields.size(), newFields.size());
	
			for (TrackerLayoutLabelDto newField : newFields) {
				TrackerLayoutLabelDto templateField = null;
				for (TrackerLayoutLabelDto field : templateFields) {
					if (field.getLabel().equals(newField.getLabel())) {
						templateField = field;
						break;
					}
				}
				assertEquals(templateField.getVisible(), newField.getVisible());
				assertEquals(templateField.getInputType(), newField.getInputType());
				assertEquals(templateField.getCols(), newField.getCols());
				assertEquals(templateField.getColspan(), newField.getColspan());
				assertEquals(templateField.getEditable(), newField.getEditable());
			}
			
			// Check for email notification configurations for tracker
			List<TrackerNotificationDto> newTrackerNotifications = trackerDao.findNotificationConfig(newTracker.getId());
			List<TrackerNotificationDto> templateTrackerNotifications = trackerDao.findNotificationConfig(templateTracker.getId());
			// Only counts are compared, because the random draws above decide how many tracker
			// notifications exist.
			assertEquals(templateTrackerNotifications.size(), newTrackerNotifications.size());
		}

		// Check chats
		List newChats = chatMessageDao.findChatStatsByProjectId(newProject.getId());
		List templateChats = chatMessageDao.findChatStatsByProjectId(templateProject.getId());
		assertEquals(templateChats.size(), newChats.size());
		for (Iterator it = newChats.iterator(); it.hasNext(); ) {
			ChatStatsDto newChat = (ChatStatsDto) it.next();
			ChatStatsDto templateChat = (ChatStatsDto) CollectionUtils.find(templateChats, new NameEqualsPredicate(newChat.getName()));
			assertNotNull(templateChat);
			assertEquals(templateChat.getDescription(), newChat.getDescription());
		}

        // Check forums
		List<ForumDto> newForums = forumManager.findById(forumManager.findForumIdsByUserAndProject(newProject.getCreatedBy(), newProject));
		List<ForumDto> templateForums = forumManager.findById(forumManager.findForumIdsByUserAndProject(templateProject.getCreatedBy(), templateProject));
		assertEquals(templateForums.size(), newForums.size());
		for (ForumDto newForum : newForums) {
			ForumDto templateForum = (ForumDto) CollectionUtils.find(templateForums, new NameEqualsPredicate(newForum.getName()));
			assertNotNull(templateForum);
			assertEquals(templateForum.getDescription(), newForum.getDescription());
			assertEquals(templateForum.getKeyName(), newForum.getKeyName());
			assertEquals(templateForum.getType().getName(), newForum.getType().getName());
			
			// Check for email notification configurations for forum
			List<ForumNotificationDto> newForumNotifications = forumDao.findNotificationConfig(newForum.getId());
			// Direct and role-based forum notifications are merged on both sides before counting.
			newForumNotifications.addAll(forumDao.findNotificationRoleConfig(newForum.getId(), new ArrayList<RoleDto>(newProjectRoles)));
			List<ForumNotificationDto> templateForumNotifications = forumDao.findNotificationConfig(templateForum.getId());
			templateForumNotifications.addAll(forumDao.findNotificationRoleConfig(templateForum.getId(), new ArrayList<RoleDto>(templateProjectRoles)));
			
			// The copy may have at most one more notification than the template, and any number
			// fewer: 5 against 4 gives 1 and passes, 6 against 4 fails, 2 against 4 gives -2 and
			// passes.
			int forumNotificationDiff = newForumNotifications.size() - templateForumNotifications.size();
			assertTrue(Integer.toString(forumNotificationDiff), forumNotificationDiff <= 1);
			
			// Check for recent forum messages references
			if (newForum.getType().getId().intValue() == 4) {
        		List<AssociationTypeDto> copiedRefs = associationDao.findTypes(newProjectGroup);
        		boolean found = false;
        		for (AssociationTypeDto ref : copiedRefs) {
        			if (ref.getFilters() != null) {
						for (ObjectFilterDto fil : ref.getFilters()) {
							GroupDto dom = fil.getDomain();
							if (dom.getTypeId().intValue() == 4 && dom.getObjectId().equals(newForum.getId())) {
								found = true;
								break;
							}
						}
        			}
        		}
        		assertTrue("Projects new association type not copied", found);
        	}
		}
		
		// The full copy is removed before the selective copy so later lookups see only the new
		// project.
		projectDao.delete(newProject.getId());

		
		// creating a project only for the selected objects
		selectedObjects.put(53, Collections.EMPTY_LIST);
        newProject = TestObjectFactory.createProject();
        projectManager.create(templateProject.getCreatedBy(), newProject, new ActionData(MockObjectFactory.createHttpServletRequest()), 
        		templateProject.getId(), selectedObjects);
        garbage.add(newProject);
        newProjectGroup = Acl.findGroup(newProject.getId().intValue(), 2);
        
        Collection<Integer> exptectedIds = selectedObjects.get(EntityCache.USER_TYPE);
        newUsers = Acl.getGroupUsers(newProjectGroup);
        for (UserDto newUser : newUsers) {
        	// The template's creator is the executor of this creation, so it is the one member
        	// allowed besides the selected ids.
        	assertTrue("Found unexpected project member", IdentifiableDto.equals(newUser, templateProject.getCreatedBy()) ||
        					exptectedIds.contains(newUser.getId()));
        }

        newTrackers = trackerManager.findByProject(newProject.getCreatedBy(), newProject);
        exptectedIds = selectedObjects.get(EntityCache.TRACKER_TYPE);
        assertEquals("Found wrong number of copied Trackers", exptectedIds.size(), newTrackers.size());
        for (TrackerDto newTracker : newTrackers) {
        	assertFalse("Found unexpected CMDB category", newTracker.isCategory());
        	// A copied tracker's templateId holds the id of the template tracker it came from,
        	// which is how the selection is traced back.
        	assertTrue("Found unexpected tracker", exptectedIds.contains(newTracker.getTemplateId()));
        }
        
        List<Integer> newForumsIds = forumManager.findForumIdsByUserAndProject(newProject.getCreatedBy(), newProject);
        exptectedIds = selectedObjects.get(EntityCache.FORUM_TYPE);
        assertEquals("Found wrong number of copied Forums", exptectedIds.size(), newForumsIds.size());
        
        List<ArtifactDto> sourceDirs = artifactDao.findByProjectAndType(newProject.getCreatedBy(), templateProject.getId(), Integer.valueOf(2));
        List<ArtifactDto> copiedDirs = artifactDao.findByProjectAndType(newProject.getCreatedBy(), newProject.getId(), Integer.valueOf(2));
        assertEquals("Found wrong number of copied directories", sourceDirs.size(), copiedDirs.size());
		
		newChats = chatMessageDao.findChatStatsByProjectId(newProject.getId());
		assertTrue("Found unexpected Chats", newChats.isEmpty());
	
	    // Removes the tracker notification settings this helper wrote on the template project.
	    trackerDao.deleteNotificationsByProjectId(templateProject.getId());
    }

    /**
     * Test of adding a new user to a project. The user must not be an existing
     * project member.
     */
    public void testAddUser() throws AccessRightsException, ChangeVetoedException {
        UserDto user = findPopulatedUser();
        
        ProjectDto project = TestObjectFactory.createProject();
        project.setCreatedBy(user);
        
        projectManager.create(user, project, actionData);
        assertTrue(project.getId().intValue() > 0);

        UserDto user2 = TestObjectFactory.createUser();
        userDao.create(user2);
        
        GroupDto projectGroup = Acl.findGroup(project.getId().intValue(), 2);
        RoleDto projectAdminRole = Acl.findRole("Project Admin", projectGroup);
        
        projectManager.addUser(user, project.getId(), PersistenceUtils.createSingleItemList(user2), PersistenceUtils.createSingleItemList(projectAdminRole));
        List<RoleDto> roles = Acl.getUserGroupRoles(user2, projectGroup);
        assertEquals(1, roles.size());
        assertEquals(projectAdminRole, roles.get(0));
    }
    
    /**
     * Test for gathering the objects and permissions granted to each project role.
     */
    public void testFindObjectPermissions() throws AccessRightsException {
        ProjectDto project = findPopulatedProject();
        UserDto user = findPopulatedUser();

        // find the roles of the project
        List<RoleDto> projRoles = roleDao.findByProjectId(project.getId());
        for (RoleDto role : projRoles) {
            Map<Integer, Map<ReferableDto, List<PermissionDto>>> permittedObjects = projectManager.findRoleObjectPermissions(user, project, null, role);
            assertTrue(permittedObjects.containsKey(EntityCache.PROJECT_TYPE));
            assertTrue(permittedObjects.containsKey(EntityCache.ARTIFACT_TYPE));
            assertTrue(permittedObjects.containsKey(Integer.valueOf(52)));
            assertTrue(permittedObjects.containsKey(EntityCache.TRACKER_TYPE));
            assertTrue(permittedObjects.containsKey(EntityCache.FORUM_TYPE));
            
            StringBuilder buf = new StringBuilder(4096);
            
            Iterator it = permittedObjects.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry group = (Map.Entry) it.next();
                
                Map<ReferableDto, List<PermissionDto>> objectPerms = (Map<ReferableDto, List<PermissionDto>>) group.getValue();
                // The unboxed key picks a minimum-size check. Keys without a case are only written
                // to the report, and case 2 also requires the project itself to be the single
                // entry.
                switch((Integer) group.getKey()) {
                    case 2:
                        assertEquals(1, objectPerms.size());
                        assertTrue(objectPerms.containsKey(project));
                        break;
                    case 3:
                        assertTrue(objectPerms.size() >= 6);
                        break;
                    case 4:
                        assertTrue(objectPerms.size() >= 2);
                        break;
                    case 5:
                        assertTrue(objectPerms.size() >= 7);
                        break;
                    case 52:
                        assertTrue(objectPerms.size() >= 4);
                        break;
                }

                
                // Each group produces a header line such as "<menu item> [3]", followed by one "
                // - <short description>: <permissions>" line per object.
                buf.append(ProjectManager.getMenuBarItem((Integer) group.getKey())).append(" [").append(objectPerms.size()).append("]\n");
                
                Iterator it2 = objectPerms.entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry objectPerm = (Map.Entry) it2.next();
                    buf.append("   - ").append(((ReferableDto) objectPerm.getKey()).getShortDescription()).append(": ");
                    
                    Iterator it3 = ((List<PermissionDto>) objectPerm.getValue()).iterator();
                    while (it3.hasNext()) {
                        PermissionDto perm = (PermissionDto) it3.next();
                        buf.append(perm.getDescription());
                        // The separator is written only while more permissions follow, so "Read,
                        // Write" carries no trailing comma.
                        if (it3.hasNext()) {
                            buf.append(", ");
                        }
                    }
                    buf.append("\n");
                }
            }
            
            Logger.getLogger(ProjectManager.class).info(buf);
        }
    }

	/**
	 * Create Project by template with given Customer.
	 * 
	 * @throws Exception
	 */
    public void testTemplateBasedCreationByCustomer() throws Exception {
        UserDto customer = findPopulatedCustomer();
        // Assign role 'project create' to Customer
    	RoleDto role = TestObjectFactory.createRole();
    	roleDao.create(role);
    	garbage.add(role);
        Acl.setUserRole(customer, role);
    	List<PermissionDto> permissions = new ArrayList<PermissionDto>();
		permissions.add(Acl.findPermission("system_project_create"));
    	Acl.setGroupRolePermission(GroupDto.ACCOUNT_GROUP, role, permissions);
        
        createProjectByTemplate(customer);
    }


    /**
     * Setter injection; forumManager stays null until this is called, and the template helper
     * dereferences it.
     */
    public void setForumManager(ForumManager forumManager) {
		this.forumManager = forumManager;
	}
}

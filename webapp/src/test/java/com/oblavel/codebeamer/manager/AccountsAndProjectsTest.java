package com.oblavel.codebeamer.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ActivityLogDao;
import com.oblavel.codebeamer.persistence.dao.AuditTrailDao;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfigCreator;
import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfiguration;
import com.oblavel.codebeamer.persistence.dao.configuration.ConfigurationDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailMetadataEntryDto;
import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.login.CredentialNotFoundException;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Accounts, groups and roles, projects and their members, the configuration and the logs, through the DAOs and
 * managers as the application context joins them, on MariaDB.
 */
class AccountsAndProjectsTest extends ApplicationContextTestBase {

	private static UserDao userDao() {
		return (UserDao) getBean("userDao");
	}

	private static UserDto admin() {
		return userDao().findById(Integer.valueOf(1));
	}

	private static UserDto createUser(String name) {
		UserDto user = new UserDto();
		user.setName(name);
		user.setPassword("pw-" + name);
		user.setFirstName(name);
		user.setLastName("Tester");
		user.setEmail(name + "@example.com");
		userDao().create(user);
		return userDao().findById(user.getId());
	}

	private static ProjectDto createProject(String name) throws Exception {
		ProjectDto project = new ProjectDto();
		project.setName(name);
		project.setDescription(name);
		((ProjectManager) getBean("projectManager")).create(admin(), project, new ActionData<Void>(new MockHttpServletRequest()));
		return ((ProjectDao) getBean("projectDao")).findById(project.getId());
	}

	private static RoleDto role(String name) {
		return ((RoleDao) getBean("roleDao")).findByName(name);
	}

	/** Adds the role to the project, with the role's default permissions. */
	private static RoleDto addRole(ProjectDto project, String name) throws Exception {
		((ProjectManager) getBean("projectManager")).createRole(admin(), project, role(name), null, null, null, new ActionData<Void>(new MockHttpServletRequest()));
		return role(name);
	}

	private static Membership membership(UserDto user, ProjectDto project) {
		return ((ProjectDao) getBean("projectDao")).getUserProjectMembership(user.getId(), project.getId(), false);
	}

	@Test
	void accountLogsInWithItsPasswordOnly() throws Exception {
		UserDto alice = createUser("alice");

		assertNotNull(alice.getId());
		assertEquals(alice.getId(), userDao().authenticate("alice", "pw-alice").getId());
		assertThrows(CredentialNotFoundException.class, () -> userDao().authenticate("alice", "wrong"));
		// an account stored without date formats (the installed administrator) reads with the default ones
		assertEquals(UserDto.DEFAULT_DATE_FORMAT, admin().getDateFormatPattern());
	}

	@Test
	void userGroupsGiveTheirPermissions() throws Exception {
		UserDto bob = createUser("bob");
		UserManager userManager = (UserManager) getBean("userManager");

		assertTrue(UserPermission.system_admin.check(userDao().getUserPermissions(admin().getId()).getPermissions()));
		assertFalse(UserPermission.account_admin_own.check(userDao().getUserPermissions(bob.getId()).getPermissions()));

		userManager.setUserGroups(admin(), bob, Collections.singletonList(userManager.getUserGroup("user")), null);

		Membership groups = userDao().getUserPermissions(bob.getId());
		assertTrue(UserPermission.account_admin_own.check(groups.getPermissions()));
		assertFalse(UserPermission.system_admin.check(groups.getPermissions()));
	}

	@Test
	void projectCreatorIsAdminAndMembersGetTheirRoles() throws Exception {
		ProjectManager projectManager = (ProjectManager) getBean("projectManager");
		ProjectDto project = createProject("Apollo");
		UserDto carol = createUser("carol");

		assertTrue(membership(admin(), project).getRoleIds().contains(role("Project Admin").getId()));
		// the roles the project starts with have their definitions (attributes) with the role's permissions
		assertTrue(ProjectPermission.project_admin.check(projectManager.getProjectRole(admin(), project.getId(), role("Project Admin").getId()).getBitmask()));

		projectManager.grantProjectRole(admin(), project, addRole(project, "Developer"), carol, new ActionData<Void>(new MockHttpServletRequest()));

		assertEquals(Collections.singleton(role("Developer").getId()), membership(carol, project).getRoleIds());
		assertTrue(projectManager.getProjectRoleMembers(admin(), project, Collections.singleton(role("Developer")), ProjectDao.MEMBERSHIP_ACCEPTED)
				.get(role("Developer")).contains(carol));
	}

	@Test
	void projectPermissionsAreThoseOfTheMembersRoles() throws Exception {
		ProjectManager projectManager = (ProjectManager) getBean("projectManager");
		ProjectDto project = createProject("Gemini");
		UserDto dave = createUser("dave");

		projectManager.grantProjectRole(admin(), project, addRole(project, "Developer"), dave, new ActionData<Void>(new MockHttpServletRequest()));
		int developer = membership(dave, project).getPermissions();
		assertTrue(ProjectPermission.tracker_view.check(developer));
		assertFalse(ProjectPermission.project_admin.check(developer));

		projectManager.grantProjectRole(admin(), project, role("Project Admin"), dave, new ActionData<Void>(new MockHttpServletRequest()));
		assertTrue(ProjectPermission.project_admin.check(membership(dave, project).getPermissions()));
	}

	@Test
	void fileGroupOfAProjectReadsBackWithItsDescription() throws Exception {
		ProjectPreferencesDto preferences = new ProjectPreferencesDto();
		preferences.setProject(createProject("Sources"));
		preferences.setSourceFileGroups(new ArrayList<>(List.of(new FileGroupDto("j", "Java sources", "java", "jparser"))));
		ProjectPreferencesDao dao = (ProjectPreferencesDao) getBean("projectPreferencesDao");
		dao.update(preferences);

		FileGroupDto found = dao.findByProjectId(preferences.getProject().getId()).getSourceFileGroups().get(0);
		assertEquals("Java sources", found.getDescription());
		assertEquals("java", found.getExtensions());
	}

	@Test
	void configurationIsSavedAsNewVersionOnlyWhenChanged() {
		ConfigurationDao configurationDao = (ConfigurationDao) getBean("configurationDao");
		ApplicationConfigCreator creator = new ApplicationConfigCreator(admin());

		configurationDao.saveConfiguration(new ApplicationConfiguration("<config a='1'/>", creator));
		configurationDao.saveConfiguration(new ApplicationConfiguration("<config a='2'/>", creator));
		configurationDao.saveConfiguration(new ApplicationConfiguration("<config a='2'/>", creator));

		ApplicationConfiguration last = configurationDao.loadLastConfiguration();
		assertEquals("<config a='2'/>", last.getConfiguration());
		assertEquals(Integer.valueOf(configurationDao.getConfigurations(10).size()), last.getVersion());
		assertEquals(admin().getName(), last.getCreator().getName());
	}

	@Test
	void auditTrailAndActivityLogKeepTheEntries() throws Exception {
		AuditTrailDao auditTrailDao = (AuditTrailDao) getBean("auditTrailDao");
		ActivityLogDao activityLogDao = (ActivityLogDao) getBean("activityLogDao");
		ProjectDto project = createProject("Mercury");

		AuditTrailEntryDto entry = new AuditTrailEntryDto();
		entry.setUser(admin());
		entry.setObjectType(Integer.valueOf(2));
		entry.setObjectId(project.getId());
		entry.setEventTypeName("ARTIFACT_UPDATE_LOG");
		AuditTrailMetadataEntryDto metadata = new AuditTrailMetadataEntryDto();
		metadata.setKeyName("PROJECT_ID");
		metadata.setKeyValue(project.getId().toString());
		entry.setMetadatas(Collections.singletonList(metadata));
		auditTrailDao.log(Collections.singletonList(entry));

		List<AuditTrailEntryDto> found = auditTrailDao.loadMetadata(auditTrailDao.findByObject(Integer.valueOf(2), project.getId(), null, null));
		assertEquals(1, found.size());
		assertEquals(project.getId().toString(), found.get(0).getMetadatas().get(0).getKeyValue());

		activityLogDao.create(new ActivityLogEntryDto<ProjectDto>(admin(), new Date(), ActivityLogEntryDto.Type.Modify, project, "renamed"));
		assertEquals(1, activityLogDao.countLogEntries(Collections.singletonList(project), null, null, null));
		List<ActivityLogEntryDto<?>> activities = activityLogDao.getLogEntries(admin(), Collections.singletonList(project), null, null, null, 0, 10);
		assertEquals("renamed", activities.get(0).getComment());
	}

	@Test
	void writesClearTheCachesOfTheirReads() throws Exception {
		RoleDao roleDao = (RoleDao) getBean("roleDao");
		assertNotNull(roleDao.findByName("Developer"));
		assertNull(roleDao.findByName("Auditor"));

		RoleDto auditor = new RoleDto();
		auditor.setName("Auditor");
		roleDao.create(auditor);

		assertEquals(auditor.getId(), roleDao.findByName("Auditor").getId());

		// membership cached for the project, then changed through the security groups
		ProjectDto project = createProject("Vostok");
		RoleDto developer = addRole(project, "Developer");
		UserDto erin = createUser("erin");
		assertTrue(membership(erin, project).getRoleIds().isEmpty());
		((SecurityManager) getBean("securityManager")).setGroupMemberRoles(null,
				new GroupDto(project.getGroupId(), Integer.valueOf(2), project.getId(), project.getId()),
				erin, Arrays.asList(developer), false);
		assertEquals(Collections.singleton(developer.getId()), membership(erin, project).getRoleIds());
	}
}

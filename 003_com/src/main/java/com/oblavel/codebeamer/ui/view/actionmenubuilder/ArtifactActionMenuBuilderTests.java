/*
 * Integration tests that check which action keys ArtifactActionMenuBuilder produces for a project
 * admin, a project customer and a stakeholder with directory-level permissions. setUpBeforeClass
 * runs once: it creates the stakeholder user and role, kept in static fields, and removes
 * document_add from the project's customer role. Each test makes a mock request bound to the
 * Spring context, with the current project set, and calls build with a ListDocumentForm. It then
 * compares the keys of the returned map with an expected list.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Test {@link ArtifactActionMenuBuilder}
 */
public class ArtifactActionMenuBuilderTests extends AbstractProjectPersistenceTests {
	
	private static RoleDto stakeHolderRole;

	private static UserDto stakeHolder;
	
	private ArtifactActionMenuBuilder artifactActionMenuBuilder;
	
	/**
	 * Full key set the project admin gets for the project-level document list. testSubdir also
	 * starts from this list.
	 */
	private static final List<String> availableEntries = Arrays.asList("newDirectory", "newFile", "newWikiNote", "trends", "trash", "cut", "copy", "delete",
			"permissions", "notification");
	
	/**
	 * Extra keys expected when the form points at a directory through doc_id.
	 */
	private static final List<String> directoryRelatedEntries = Arrays.asList("Properties", "Delete...");

	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();
		
		RoleDto customerRole = getProjectCustomerRole();
		PermissionDto documentAdd = permissionDao.findByName("document_add");
		// The customer role's current permissions within the project's group, used to build the
		// reduced permission list below.
		List<GroupRolePermissionDto> permissions = groupRolePermissionDao.findByGroupAndRoleId(getProject().getGroupId(), customerRole.getId());
		List<PermissionDto> steakHolderPermissions = new ArrayList<PermissionDto>();
		for (GroupRolePermissionDto permission : permissions) {
			steakHolderPermissions.add(permission.getPermission());
		}
		
		stakeHolder = TestObjectFactory.createUser();
		userDao.create(stakeHolder);

		// The role is kept statically so testSubdir can grant it permissions on a single
		// directory.
		stakeHolderRole = createRole(stakeHolder, "Stakeholder", 3);

		List<PermissionDto> newCustomerPermission = new ArrayList<PermissionDto>();
		for (GroupRolePermissionDto permission : permissions) {
			// Copies every permission except document_add, so the customer loses the right to add
			// documents.
			if (!documentAdd.equals(permission.getPermission())) {
				newCustomerPermission.add(permission.getPermission());
			}
		}
		// Passes only if exactly one entry matched document_add. If the customer never had that
		// permission, setup fails here rather than in a later test.
		assertEquals(permissions.size() - 1, newCustomerPermission.size());
		
		// Writes the reduced permission list back for the customer role.
		// testProjectCustomerEntries depends on this having run.
		groupRolePermissionDao.update(getProject().getGroupId(), PersistenceUtils.createList(customerRole.getId()), newCustomerPermission);
	}
	
	private MockHttpServletRequest createRequest(UserDto user) {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		// Binds the test's application context to the request before it is passed to build.
		MockObjectFactory.bindSpringContextToRequest(request, getApplicationContext());
		return request;
	}
	
	public void testProjectAdminEntries() throws Exception {
		ProjectDto project = getProject();
		UserDto admin = getProjectAdmin();
		
		ListDocumentForm form = new ListDocumentForm();
		form.setProj_id(project.getId().toString());
		
		MockHttpServletRequest request = createRequest(admin);
		ControllerUtils.setCurrentProject(request, project);
		// With a null form as the subject, the admin is expected to get an empty map.
		Map<String, ActionItem> actions = artifactActionMenuBuilder.build(request, admin, null);
		
		assertTrue(actions.isEmpty());
		
		actions = artifactActionMenuBuilder.build(request, admin, form);
		assertActions(actions, availableEntries);
	}
	
	public void testProjectCustomerEntries() throws Exception {
		ProjectDto project = getProject();
		UserDto customer = getCustomer();
		
		ArtifactActionMenuBuilder menuBuilder = artifactActionMenuBuilder;
		ListDocumentForm form = new ListDocumentForm();
		form.setProj_id(project.getId().toString());
		
		MockHttpServletRequest request = createRequest(customer);
		ControllerUtils.setCurrentProject(request, project);
		
		String[] notAvailableEntries = {"newFile", "newWikiNote", "cut", "paste"};
		//customer don't have doc_add permission
		Map<String, ActionItem> actions = menuBuilder.build(request, customer, form);
		// Checks that the map is not empty, so the absence checks below cannot pass on an empty
		// menu.
		assertFalse(actions.isEmpty());
		for (String entry : notAvailableEntries) {
			assertFalse(entry, actions.containsKey(entry));
		}
	}
	
	public void testSubdir() throws Exception {
		ArtifactDto dir = createDirectory(TestObjectFactory.getRandomString(), null, getProject(), getProjectAdmin());
		GroupDto dirGroup = Acl.findGroup(dir.getId().intValue(), 5);
		
		ListDocumentForm form = new ListDocumentForm();
		form.setProj_id(getProject().getId().toString());
		form.setDoc_id(dir.getId().toString());
		
		PermissionDto editPermission = Acl.findPermission("document_edit");
		PermissionDto openPermission = Acl.findPermission("document_open");
		List<PermissionDto> permissions = PersistenceUtils.createList(editPermission, openPermission);
		// Grants the stakeholder role edit and open on this directory's group, which should make
		// the directory writable for the stakeholder.
		Acl.setGroupRolePermission(dirGroup, stakeHolderRole, permissions);		

		// Reloads the directory as the stakeholder sees it, to confirm it is writable before the
		// menu is checked.
		ArtifactDto dirBySteakHolder = artifactDao.findById(stakeHolder, dir.getId());
		assertTrue(dirBySteakHolder.isWritable());
		
		MockHttpServletRequest request = createRequest(stakeHolder);
		ControllerUtils.setCurrentProject(request, getProject());
		// doc_id is given both as a request parameter and through the form.
		request.addParameter("doc_id", dir.getId().toString());
		
		Map<String, ActionItem> actions = artifactActionMenuBuilder.build(request, stakeHolder, form);
		List<String> entries = new ArrayList<String>(availableEntries);
		// remove returns true only if "trash" was in the list. The expected set is then the admin
		// set minus "trash", plus the directory entries.
		assertTrue(entries.remove("trash"));
		entries.addAll(directoryRelatedEntries);
		
		assertActions(actions, entries);
		
		// Leaves only open, so the same directory becomes read-only for the stakeholder, as the
		// next assertion checks.
		permissions = PersistenceUtils.createList(openPermission);
		Acl.setGroupRolePermission(dirGroup, stakeHolderRole, permissions);
		
		dirBySteakHolder = artifactDao.findById(stakeHolder, dir.getId());
		assertFalse(dirBySteakHolder.isWritable());
		
		// A new request is built so that parameters from the first pass do not carry over.
		request = createRequest(stakeHolder);
		request.addParameter("doc_id", dir.getId().toString());
		ControllerUtils.setCurrentProject(request, getProject());
		
		actions = artifactActionMenuBuilder.build(request, stakeHolder, form);
		
		// Expected read-only set of five keys: copy, notification, trends, Properties and
		// Delete....
		entries = new ArrayList<String>(Arrays.asList("copy", "notification", "trends"));
		entries.addAll(directoryRelatedEntries);
		
		assertActions(actions, entries);
	}
	
	private void assertActions (Map<String, ActionItem> actions, List<String> entries) {
		// The size check catches extra keys that the containment loop alone would miss.
		assertEquals(entries.size(), actions.size());
		
		for (String entry : entries) {
			assertTrue(entry, actions.containsKey(entry));
		}	
	}

	/**
	 * @param artifactActionMenuBuilder the artifactActionMenuBuilder to set
	 */
	public void setArtifactActionMenuBuilder(ArtifactActionMenuBuilder artifactActionMenuBuilder) {
		this.artifactActionMenuBuilder = artifactActionMenuBuilder;
	}
}

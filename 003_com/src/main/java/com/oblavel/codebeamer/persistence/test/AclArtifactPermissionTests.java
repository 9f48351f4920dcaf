/*
 * Checks that the readable and writable flags from artifactDao.findById(user, id) follow the
 * group-role-permission records of an artifact and of its parent. A parentless artifact of type 2
 * is checked first on its own, and then a type 1 child under it. The child's flags need the
 * permission on both the child's group and the parent's group. A separate test checks that a
 * personal artifact is visible only to its owner.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;

public class AclArtifactPermissionTests extends AbstractProjectPersistenceTests {
	public void testPermissions() {
		ArtifactDto directory = createArtifact(null, 2);
		// testDirectory must run first: it creates the type 5 group for this artifact that
		// testArtifact later finds, and it ends with that group holding no permissions.
		testDirectory(directory);
		testArtifact(directory);
	}

	public void testPersonalArtifact() {
		// The customer is the owner here, so the owner lookup must return a writable artifact,
		// while the project admin, though an admin, must get null.
		ArtifactDto artifact = TestObjectFactory.createPersonalArtifact(getCustomer());
		artifactDao.create(artifact);
		assertNotNull(artifact.getId());

		ArtifactDto foundArtifact = artifactDao.findById(artifact.getId());
		assertNotNull(foundArtifact);

		ArtifactDto ownWikipage = artifactDao.findById(getCustomer(), artifact.getId());
		assertTrue("Owner not able to edit own Wikipage", ownWikipage != null && ownWikipage.isWritable());

		ArtifactDto notVisible = artifactDao.findById(getProjectAdmin(), artifact.getId());
		assertNull("Nobody except owner should see personal Wikipage", notVisible);
	}

	private void testArtifact(ArtifactDto directory) {
		// Created with the directory as its parent, which is why its access later depends on the
		// directory group's permissions.
		ArtifactDto artifact = createArtifact(directory, 1);

		GroupDto artifactGroup = new GroupDto();
		// Type id 5 matches the value testArtifact passes to findByTypeAndObjectId to look up the
		// directory's group.
		artifactGroup.setTypeId(5);
		artifactGroup.setObjectId(artifact.getId());
		artifactGroup.setProjectId(getProject().getId());
		groupDao.create(artifactGroup);
		assertNotNull(artifactGroup.getId());

		PermissionDto openPermission = permissionDao.findByName("document_open");
		PermissionDto editPermission = permissionDao.findByName("document_edit");

		// there is no permission for the group
		List permissions = groupRolePermissionDao.findByGroupAndRoleId(artifactGroup.getId(), getProjectCustomerRole().getId());
		assertTrue(permissions.isEmpty());
		permissions = groupRolePermissionDao.findByGroupAndRolePermissionId(artifactGroup.getId(), getProjectCustomerRole().getId(), openPermission.getId());
		assertTrue(permissions.isEmpty());

		GroupRolePermissionDto grOpen = new GroupRolePermissionDto();
		grOpen.setGroup(artifactGroup);
		grOpen.setRole(getProjectCustomerRole());
		grOpen.setPermission(openPermission);
		// Grants document_open on the child's own group only; the next lookup shows this alone is
		// not enough.
		groupRolePermissionDao.create(grOpen);

		// the parent directory grants no document_open permission, so the user cannot see the artifact
		ArtifactDto foundArtifact = artifactDao.findById(getCustomer(), artifact.getId());
		assertNull(foundArtifact);

		// set the document_open permission for the user's role for the parent folder
		GroupDto directoryGroup = groupDao.findByTypeAndObjectId(Integer.valueOf(5), directory.getId());
		assertNotNull(directoryGroup);

		// Reuses the same DTO, now pointing at the directory group, to create a second record;
		// together with the child's own grant it makes the child readable.
		grOpen.setGroup(directoryGroup);
		groupRolePermissionDao.create(grOpen);

		// now document_open is inherited from parent
		foundArtifact = artifactDao.findById(getCustomer(), artifact.getId());
		assertNotNull(foundArtifact);
		assertTrue(foundArtifact.isReadable());
		assertFalse(foundArtifact.isWritable());

		List openEditPermissions = new ArrayList();
		openEditPermissions.add(openPermission);
		openEditPermissions.add(editPermission);

		List roles = new ArrayList();
		roles.add(getProjectCustomerRole());

		// set both the document_open and document_edit permission for the artifact
		groupRolePermissionDao.update(artifactGroup.getId(), roles, openEditPermissions);

		// the parent directory still grants no document_edit, so the user can open but not edit the artifact
		foundArtifact = artifactDao.findById(getCustomer(), artifact.getId());
		assertNotNull(foundArtifact);
		assertTrue(foundArtifact.isReadable());
		assertFalse(foundArtifact.isWritable());

		// set the both document_open and the document_edit permissions for the parent directory
		groupRolePermissionDao.update(directoryGroup.getId(), roles, openEditPermissions);

		// now the user sees the document and can edit it
		foundArtifact = artifactDao.findById(getCustomer(), artifact.getId());
		assertNotNull(foundArtifact);
		assertTrue(foundArtifact.isReadable());
		assertTrue(foundArtifact.isWritable());

	}

	private void testDirectory(ArtifactDto directory) {
		GroupDto directoryGroup = new GroupDto();
		directoryGroup.setTypeId(5);
		directoryGroup.setObjectId(directory.getId());
		directoryGroup.setProjectId(getProject().getId());
		groupDao.create(directoryGroup);
		assertNotNull(directoryGroup.getId());

		PermissionDto openPermission = permissionDao.findByName("document_open");
		PermissionDto editPermission = permissionDao.findByName("document_edit");

		// there is no explicit permission
		List permissions = groupRolePermissionDao.findByGroupAndRoleId(directoryGroup.getId(), getProjectCustomerRole().getId());
		assertTrue(permissions.isEmpty());
		permissions = groupRolePermissionDao.findByGroupAndRolePermissionId(directoryGroup.getId(), getProjectCustomerRole().getId(), openPermission.getId());
		assertTrue(permissions.isEmpty());

		GroupRolePermissionDto grp = new GroupRolePermissionDto();
		grp.setGroup(directoryGroup);
		grp.setRole(getProjectCustomerRole());
		grp.setPermission(openPermission);
		groupRolePermissionDao.create(grp);

		// there is the document_open permission for the user so he can see it
		ArtifactDto foundArtifact = artifactDao.findById(getCustomer(), directory.getId());
		assertNotNull(foundArtifact);
		assertTrue(foundArtifact.isReadable());
		assertFalse(foundArtifact.isWritable());

		permissions = new ArrayList();
		permissions.add(grp);

		grp = new GroupRolePermissionDto();
		grp.setGroup(directoryGroup);
		grp.setRole(getProjectCustomerRole());
		grp.setPermission(editPermission);
		permissions.add(grp);

		// This form takes complete GroupRolePermissionDto records: the open record created above
		// plus a new edit record.
		groupRolePermissionDao.update(directoryGroup.getId(), permissions);

		// there is now both permissions so he can edit the artifact
		foundArtifact = artifactDao.findById(getCustomer(), directory.getId());
		assertNotNull(foundArtifact);
		assertTrue(foundArtifact.isReadable());
		assertTrue(foundArtifact.isWritable());

		// Passing null is expected to leave the group with no records, as the null lookup below
		// checks.
		groupRolePermissionDao.update(directoryGroup.getId(), null);
		// no permission any more so the user cannot see the artifact
		foundArtifact = artifactDao.findById(getCustomer(), directory.getId());
		assertNull(foundArtifact);
	}

	/**
	 * Stores an artifact owned by the project admin and checks access before any permission record
	 * exists. The admin must see it as existing, readable and writable, and the customer must get
	 * null. Returns the admin's looked-up copy, not the stored instance.
	 */
	private ArtifactDto createArtifact(ArtifactDto parent, int type) {
		ArtifactDto artifact = TestObjectFactory.createArtifact();
		artifact.setProject(getProject());
		artifact.setOwner(getProjectAdmin());
		artifact.setParent(parent);
		artifact.setTypeId(type);
		artifactDao.create(artifact);
		assertNotNull(artifact.getId());

		ArtifactDto foundArtifact = artifactDao.findById(artifact.getId());
		assertNotNull(foundArtifact);

		foundArtifact = artifactDao.findById(getProjectAdmin(), artifact.getId());
		assertNotNull(foundArtifact);
		// The admin's copy must equal the stored instance, so the user-aware lookup returns the
		// same data as the plain one.
		assertEquals(artifact, foundArtifact);
		assertTrue(foundArtifact.isExists());
		assertTrue(foundArtifact.isReadable());
		assertTrue(foundArtifact.isWritable());

		ArtifactDto notFoundArtifact = artifactDao.findById(getCustomer(), artifact.getId());
		assertNull(notFoundArtifact);
		return foundArtifact;
	}

}

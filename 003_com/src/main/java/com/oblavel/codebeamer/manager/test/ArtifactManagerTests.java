/*
 * Integration tests that drive the artifact manager against a live database and document store.
 * Each test builds directories, files and other artifact types through helpers, then acts on them
 * with create, update, move, copy, remove, restore, permission and temporary-content calls. It
 * reloads the results through the manager or the DAO to check the persisted state. The project,
 * its admin and customer users and their roles come from AbstractDocumentTreeTests.
 * createProjectAndSetupAcl switches those getters to a fresh project, so the order of these calls
 * inside a test decides which project later calls touch. testFindByExample expects the "New
 * parent" directory that testDirectoryContentLastModified leaves in the shared project.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CopyToSubdirectoryException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.ArtifactConstants;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.test.AssertThrows;

/**
 * artifactManager, artifactDao, userDao, documentManager, artifactApprovalManager and garbage are
 * not declared here and are used as inherited fixture members. Artifacts that a test does not
 * delete itself are added to garbage.
 */
public class ArtifactManagerTests extends AbstractDocumentTreeTests {

	/**
	 * Used only by createArtifact, to log a failed create before the failure is turned into an
	 * assertion.
	 */
	public static final Logger logger = Logger
			.getLogger(ArtifactManagerTests.class);

	/**
	 * prepends and ends the action by "makePause()" to ensure that
	 * filesystem timestamps are not same between operations
	 */
	public void testDocumentLastContentModifiedProjectIndependent() throws Exception {
		// Runs the content-modification scenario with a null project.
		testDocumentLastContentModified(null);
	}

	public void testDocumentLastContentModifiedProjectDependent() throws Exception {
		// Runs the same scenario inside the fixture's current project.
		testDocumentLastContentModified(getProject());
	}

	/**
	 * Checks when the content-modified fields get set. Creating the artifact without a stream
	 * leaves them null. An update without a stream also leaves them null. Each update that carries
	 * a stream sets them to the acting user and the current time. The one-second pauses between
	 * content updates let the final strict "after" comparison hold.
	 */
	protected void testDocumentLastContentModified(ProjectDto project) throws Exception {
		ArtifactDto artifact = TestObjectFactory.createArtifact();
		artifact.setProject(project);
		artifactManager.create(getProjectAdmin(), artifact, new ActionData(null));

		artifact = artifactManager.findById(getProjectAdmin(), artifact.getId());
		assertNotNull(artifact.getAdditionalInfo());
		assertNull(artifact.getAdditionalInfo().getContentLastModifiedAt());
		assertNull(artifact.getAdditionalInfo().getContentLastModifiedBy());

		// ActionData(null) carries no input stream, so this update changes metadata only and must
		// not count as a content change.
		artifactManager.update(getProjectAdmin(), artifact, new ActionData(null));
		artifact = artifactManager.findById(getProjectAdmin(), artifact.getId());
		assertNotNull(artifact.getAdditionalInfo());
		// content has not been modified, so modified dates should be still null
		assertNull(artifact.getAdditionalInfo().getContentLastModifiedAt());
		assertNull(artifact.getAdditionalInfo().getContentLastModifiedBy());

		// Separates the creation time from the first content write by at least one second.
		makePause();

		InputStream input = new ByteArrayInputStream("The test artifact content".getBytes());
		// The third constructor argument is the content stream. Supplying it is what makes the
		// manager treat this update as a content change.
		ActionData actionData = new ActionData(null, null, input, null);
		artifactManager.update(getProjectAdmin(), artifact, actionData);
		artifact = artifactManager.findById(getProjectAdmin(), artifact.getId());
		// file has been modified, so new modification date should have been set
		assertNotNull(artifact.getAdditionalInfo());
		assertNotNull(artifact.getAdditionalInfo().getContentLastModifiedAt());
		assertNotNull(artifact.getAdditionalInfo().getContentLastModifiedBy());
		// The stored timestamp comes from the clock at update time, so it cannot lie after this
		// fresh Date.
		assertFalse(artifact.getAdditionalInfo().getContentLastModifiedAt().after(new Date()));
		assertEquals(getProjectAdmin(), artifact.getAdditionalInfo().getContentLastModifiedBy());

		makePause();

		// Snapshot of the first content write, compared after the second write below.
		Date lastModified = artifact.getAdditionalInfo().getContentLastModifiedAt();
		UserDto lastModifiedBy = artifact.getAdditionalInfo().getContentLastModifiedBy();

		input = new ByteArrayInputStream("The test artifact content version 2".getBytes());
		actionData = new ActionData(null, null, input, null);
		artifactManager.update(getProjectAdmin(), artifact, actionData);
		artifact = artifactManager.findById(getProjectAdmin(), artifact.getId());
		// file has been modified, so new modification date should have been set
		assertNotNull(artifact.getAdditionalInfo());
		assertNotNull(artifact.getAdditionalInfo().getContentLastModifiedAt());
		assertNotNull(artifact.getAdditionalInfo().getContentLastModifiedBy());
		// This holds only because of the pause before this update. Without it, two quick writes
		// could store equal timestamps and "after" would be false.
		assertTrue(artifact.getAdditionalInfo().getContentLastModifiedAt().after(lastModified));
		// The same admin made both content writes, so the recorded modifier stays the same while
		// the date advances.
		assertEquals(artifact.getAdditionalInfo().getContentLastModifiedBy(),
				lastModifiedBy);
	}

	public void testDirectoryContentLastModifiedProjectIndependent() throws Exception {
		// Runs the directory scenario with a null project.
		testDirectoryContentLastModified(null);
	}

	public void testDirectoryContentLastModifiedProjectDependent() throws Exception {
		// Runs the directory scenario in the current project. This also leaves the "New parent"
		// directory that testFindByExample later looks up.
		testDirectoryContentLastModified(getProject());
	}

	/**
	 * Directories are created with additionalInfo set to null. The test checks that the info stays
	 * null after a rename of the directory and after a child is created inside it. It ends by
	 * renaming the child after a pause and reloading the parent.
	 */
	protected void testDirectoryContentLastModified(ProjectDto project) throws Exception {
		ArtifactDto parent = TestObjectFactory.createArtifact();
		parent.setTypeId(new Integer(2)); // Directory
		parent.setProject(project);
		parent.setAdditionalInfo(null); // AdditionalInfo not needed for directories
		artifactManager.create(getProjectAdmin(), parent, new ActionData(null));

		parent = artifactManager.findById(getProjectAdmin(), parent.getId());
		assertNull(parent.getAdditionalInfo());
		// Renaming gives the directory the name that testFindByExample searches for in the shared
		// project.
		parent.setName("New parent");
		artifactManager.update(getProjectAdmin(), parent, new ActionData(null));
		parent = artifactManager.findById(getProjectAdmin(), parent.getId());

        assertNull(parent.getAdditionalInfo());

		ArtifactDto artifact = TestObjectFactory.createArtifact();
		artifact.setProject(project);
		artifact.setParent(parent);
		// The child is created without content. Its parent is the directory created above.
		artifactManager.create(getProjectAdmin(), artifact, new ActionData(null));
		parent = artifactManager.findById(getProjectAdmin(), parent.getId());
        // no date is set for parent directory creation
		assertNull(parent.getAdditionalInfo());

		makePause();

		artifact.setName(artifact.getName() + " updated");
		artifactManager.update(getProjectAdmin(), artifact, new ActionData(null));
		parent = artifactManager.findById(getProjectAdmin(), parent.getId());
	}

	/**
	 * tests that the contents of a document may be updated until it
	 * is flagged to be permanently persisted, in which case updates
	 * are rejected until the user explicitly removes the flag.
	 * Each permanent save increases the version number by one and
	 * renders the corresponding content revision permanently
	 * readable.
	 */
	public void testDocumentWithFrozenContent() throws Exception {
		// Revision is cleared so the manager assigns the first one itself. The assertions after
		// creation expect "1" for both revision and version.
		ArtifactDto artifact = TestObjectFactory.createArtifact();
		artifact.getAdditionalInfo().setRevision(null);

		InputStream input = new ByteArrayInputStream("The frozen artifact content".getBytes());
		ActionData actionData = new ActionData(null, null, input, null);

		artifact.setProject(getProject());
		// Content is frozen from creation. Even though a stream is supplied, contentLastModifiedAt
		// stays null after create, as checked below.
		artifact.getAdditionalInfo().setContentFrozen(Boolean.TRUE);
		artifactManager.create(getProjectAdmin(), artifact, actionData);

		artifact = artifactManager.findById(getProjectAdmin(), artifact.getId());
		assertNotNull(artifact.getAdditionalInfo());
		assertNull(artifact.getAdditionalInfo().getContentLastModifiedAt());
		assertTrue("Artifact content should be frozen",
				Boolean.TRUE.equals(artifact.getAdditionalInfo().isContentFrozen()));

		assertEquals("1", artifact.getAdditionalInfo().getRevision());
		assertEquals("1", artifact.getVersion());

		// An update that carries new content while the flag is set must throw
		// AccessRightsException. Any other exception escapes and fails the test.
		try {
			input = new ByteArrayInputStream("The modified artifact content".getBytes());
			actionData = new ActionData(null, null, input, null);
			artifactManager.update(getProjectAdmin(), artifact, actionData);

			fail("Upating frozen content should have failed");
		} catch (AccessRightsException ex) {
			System.out.println(ex);
		}

		// Clearing the flag to null and updating with a null ActionData unfreezes the document
		// without writing content. The reload then reports Boolean.FALSE rather than null, and the
		// revision stays "1".
		artifact.getAdditionalInfo().setContentFrozen(null);
		artifactManager.update(getProjectAdmin(), artifact, null);

		artifact = artifactManager.findById(getProjectAdmin(), artifact.getId());
		assertNotNull(artifact.getAdditionalInfo());
		assertNotNull(artifact.getAdditionalInfo().isContentFrozen());
		assertTrue("Artifact content should not be frozen",
				Boolean.FALSE.equals(artifact.getAdditionalInfo().isContentFrozen()));

		assertEquals("1", artifact.getAdditionalInfo().getRevision());

		makePause();

		// Reuses the ActionData from the rejected attempt. Now that the content is no longer
		// frozen, the write goes through and the revision moves from "1" to "2".
		artifactManager.update(getProjectAdmin(), artifact, actionData);
		artifact = artifactManager.findById(getProjectAdmin(), artifact.getId());
		assertEquals("2", artifact.getAdditionalInfo().getRevision());

		// The document is removed directly instead of being registered in garbage.
		artifactManager.delete(getProjectAdmin(), artifact.getId(), null);
	}

	/**
	 * Relies on a top-level directory named "New parent" with at least one child existing in the
	 * current project. testDirectoryContentLastModified creates both. findByExample is then
	 * checked three ways: by parent, by scope path, and by passing the persisted child itself.
	 */
	public void testFindByExample() {
		ArtifactDto wanted = new ArtifactDto();
		wanted.setTypeId(new Integer(2)); // Directory
		wanted.setProject(getProject());
		wanted.setName("New parent");
		ArtifactDto parent = artifactManager.findByExample(getProjectAdmin(), wanted);
		assertNotNull("Top level directory 'New parent' not found", parent);

		// The child is taken straight from the DAO. Its type and name become the example's
		// criteria.
		List<ArtifactDto> content = artifactDao.findByParent(null, parent.getId());
		assertFalse("No directory content found", content.isEmpty());

		ArtifactDto child = (ArtifactDto) content.get(0);
		wanted.setTypeId(child.getTypeId());
		wanted.setName(child.getName());
		wanted.setParent(parent);
		ArtifactDto cfound = artifactManager.findByExample(getProjectAdmin(), wanted);
		assertNotNull("Child artifact not found", cfound);
        assertEquals(child, cfound);

		// Clearing the parent and setting scopeName to the parent's path must still locate the
		// same child.
		wanted.setParent(null);
		wanted.setScopeName(parent.getPath());
		ArtifactDto cfound2 = artifactManager.findByExample(getProjectAdmin(), wanted);
		assertNotNull("Child artifact not found", cfound2);
        assertEquals(child, cfound2);

        // A fully populated persisted DTO used as its own example resolves to itself.
        ArtifactDto cfound3 = artifactManager.findByExample(getProjectAdmin(), child);
        assertEquals(child, cfound3);
	}

	/**
	 * Test that inactive users can access their own documents.
	 * This test assumes that the user ${getProjectAdmin()} may access
	 * its own documents which could only be true if the user has
	 * been set to an active status. If the user's status were
	 * inactive, authorization would always return false and
	 * document access would fail.
	 * This test assumes that findById(UserDto, Integer) does not
	 * test the basic permissions of the user. Instead authorization
	 * is implied when the user's ID matches the ID of the document's
	 * owner.
	 */
	public void testAccessWithNullUserStatus() throws Exception {
		ArtifactDto artifact = TestObjectFactory.createArtifact();
		artifact.setProject(getProject());
		artifactManager.create(getProjectAdmin(), artifact, new ActionData(null));

		// any other user has no access to non-public documents but users
		// should always be able to access their own documents
		UserDto user2 = new UserDto(getProjectAdmin().getId());
		// NOTE: only the ID is asigned to user2, other user2 values such
		// as the username are NULL and that's why other users will be
		// denied access.
		user2.setStatus(null);

		// no AccessRightsException should be thrown if the user can access
		// its own documents even if user status is null.
		ArtifactDto artifact2 = artifactManager.findById(user2, artifact.getId());
		// If findById returned null here, artifact2.getId() would throw and the test would fail.
		assertEquals(artifact.getId(), artifact2.getId());
	}

	public void testChangePermissionRecursiveProjectIndependent() {
		// Runs the recursive-permission scenario with a null project.
		testChangePermissionRecursive(null);
	}

	public void testChangePermissionRecursiveProjectDependent() {
		// Runs the recursive-permission scenario in the current project.
		testChangePermissionRecursive(getProject());
	}

	/**
	 * Builds a tree under dir1 plus a separate top-level file6. It applies two role-to-permission
	 * maps recursively from dir1. After each call it checks every artifact in the subtree for
	 * exactly the grants in the map.
	 */
	protected void testChangePermissionRecursive(ProjectDto project) {
		final UserDto owner = getProjectAdmin();
		ArtifactDto dir1 = createDirectory("dir1", null, project, owner);
		ArtifactDto dir2 = createDirectory("dir2", dir1, project, owner);
		ArtifactDto dir3 = createDirectory("dir3", dir1, project, owner);
		ArtifactDto dir4 = createDirectory("dir4", dir3, project, owner);
		createFile("file1", dir2, project, owner);
		createFile("file2", dir4, project, owner);
		createFile("file3", dir4, project, owner);
		createFile("file4", dir3, project, owner);
		createFile("file5", dir1, project, owner);
		ArtifactDto file6 = createFile("file6", null, project, owner);
		garbage.add(dir1);
		garbage.add(file6);

		// findAllRecursively includes the starting directory. dir1, dir2, dir3 and dir4 plus file1
		// to file5 give 9. file6 is top level and so not under dir1.
		List<ArtifactDto> artifacts = ArtifactDaoImpl.getInstance().findAllRecursively(PersistenceUtils.createSingleItemList(dir1));
		assertNotNull(artifacts);
        if (project != null) {
            // With a project the subtree is exactly these 9. The else branch below allows a larger
            // count.
            assertEquals(9, artifacts.size());
        } else {
            // top level files in database are mixed into other repositories
            assertTrue(artifacts.size() >= 9);
        }

		PermissionDto openPermission = Acl.findPermission("document_open");
		PermissionDto editPermission = Acl.findPermission("document_edit");
		RoleDto adminRole = getProjectAdminRole();
		RoleDto customerRole = getProjectCustomerRole();

		List<PermissionDto> customerPermissions = new ArrayList<>();
		List<PermissionDto> adminPermissions = new ArrayList<>();
		adminPermissions.add(openPermission);
		adminPermissions.add(editPermission);

		Map<String, List<PermissionDto>> roleMap = new HashMap<>();
		roleMap.put(customerRole.getId().toString(), customerPermissions);
		roleMap.put(adminRole.getId().toString(), adminPermissions);
		// The loop below expects every descendant, not only dir1, to carry these grants, which is
		// why the last argument is true.
		artifactManager.setPermissions(PersistenceUtils.createSingleItemList(dir1), roleMap, true);

		// no permission for the customer role, full access for the admin role
		for (ArtifactDto artifact : artifacts) {
			// Finds the ACL group attached to each artifact by its id. The role permissions are
			// then checked on that group.
			GroupDto artifactGroup = Acl.findGroup(artifact.getId().intValue(), 5);
			assertTrue(Acl.hasGroupRolePermission(artifactGroup, adminRole, openPermission));
			assertTrue(Acl.hasGroupRolePermission(artifactGroup, adminRole, editPermission));
			// An empty permission list for the customer role leaves that role with neither open
			// nor edit on any artifact of the subtree.
			assertFalse(Acl.hasGroupRolePermission(artifactGroup, customerRole, openPermission));
			assertFalse(Acl.hasGroupRolePermission(artifactGroup, customerRole, editPermission));
		}

		// Second pass: the customer role now gets the same two permissions as the admin role.
		// Reapplying recursively replaces the earlier empty grant everywhere.
		customerPermissions.clear();
		adminPermissions.clear();
		adminPermissions.add(openPermission);
		adminPermissions.add(editPermission);
		customerPermissions.add(openPermission);
		customerPermissions.add(editPermission);
		artifactManager.setPermissions(PersistenceUtils.createSingleItemList(dir1), roleMap, true);

		for (ArtifactDto artifact : artifacts) {
			GroupDto artifactGroup = Acl.findGroup(artifact.getId().intValue(), 5);
			assertTrue(Acl.hasGroupRolePermission(artifactGroup, adminRole, openPermission));
			assertTrue(Acl.hasGroupRolePermission(artifactGroup, adminRole, editPermission));
			assertTrue(Acl.hasGroupRolePermission(artifactGroup, customerRole, openPermission));
			assertTrue(Acl.hasGroupRolePermission(artifactGroup, customerRole, editPermission));
		}
	}

    public void testParentPermissionDependency() {
    	// A directory holding a file and a type-6 artifact. The customer role gets an empty
    	// permission list on the directory only, since the last argument is false.
    	final ArtifactDto dir = createDirectory("Parent dir", null, getProject(), getProjectAdmin());
		garbage.add(dir);
    	final ArtifactDto file = createFile("Testfile", dir, getProject(), getProjectAdmin());
    	final ArtifactDto page = createArtifact(6, "Testpage", dir, getProject(), getProjectAdmin());

    	artifactManager.setPermissions(dir,
                getProjectCustomerRole(),
                Collections.EMPTY_LIST,
                false);

    	ArtifactDto check;

		// The admin keeps write access to the file regardless of the customer grant.
		check = artifactManager.findById(getProjectAdmin(), file.getId());
		assertNotNull(check);
		assertTrue(check.isWritable());

		// For the customer, findById returns null for the file instead of throwing.
		check = artifactManager.findById(getCustomer(), file.getId());
		assertNull(check);

		// The id is cleared so the three-argument findByExample matches by attributes. For the
		// customer it still returns the record, but flagged neither readable nor writable.
		check = (ArtifactDto) file.clone();
		check.setId(null);
		check = artifactManager.findByExample(getCustomer(), check, null);
		assertNotNull(check);
		assertFalse(check.isReadable());
		assertFalse(check.isWritable());

		// The type-6 artifact in the same directory remains visible to the customer by id.
		check = artifactManager.findById(getCustomer(), page.getId());
		assertNotNull(check);
    }

	public void testTemporaryContent() throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		// Walks one file through committed and temporary content. The file starts at revision 1. A
		// normal update gives revision 2. A discarded draft leaves it at 2. A committed draft
		// gives 3. A normal update over a pending draft gives 4. Content is compared by byte
		// length: "The file content" is 16 bytes, the draft with " updated" is 24 bytes, and "New
		// content" is 11 bytes.
		UserDto admin = getProjectAdmin();
		UserDto customer = getCustomer();
		ProjectDto project = getProject();
		ArtifactDto artifact = createFile(TestObjectFactory.getRandomString(), null, project, admin);
		ActionData actionData;
		byte[] cont;

		garbage.add(artifact);

		assertEquals("1", artifact.getAdditionalInfo().getRevision());

		String content = "The file content";
		actionData = new ActionData("initial content", null, new ByteArrayInputStream(content.getBytes()), null);
		// An update with a stream writes the 16-byte content and bumps the revision from "1" to
		// "2".
		artifactManager.update(admin, artifact, actionData);
		artifact = artifactManager.findById(admin, artifact.getId());
		cont = artifactManager.download(admin, artifact, actionData);
		assertNotNull(cont);
		assertEquals(content.getBytes().length, cont.length);

		assertEquals("2", artifact.getAdditionalInfo().getRevision());

		String tempContent = content + " updated";
		actionData = new ActionData("updated content", null, new ByteArrayInputStream(tempContent.getBytes()), null);
		// uploadTemporary stores a separate draft. The regular download still returns the 16
		// committed bytes, while downloadTemporary returns the 24-byte draft.
		artifactManager.uploadTemporary(admin, artifact, actionData);

		cont = artifactManager.download(admin, artifact, actionData);
		assertNotNull(cont);
		assertEquals(content.getBytes().length, cont.length);

		assertNotNull(artifact.getAdditionalInfo().getTempOwner());
		assertEquals(admin, artifact.getAdditionalInfo().getTempOwner());

		cont = artifactManager.downloadTemporary(admin, artifact);
		assertNotNull(cont);
		assertEquals(tempContent.getBytes().length, cont.length);

		Exception e = null;
		// Only the draft's owner may read it. The customer's attempt must raise
		// AccessRightsException, which is captured and asserted non-null.
		try {
			artifactManager.downloadTemporary(customer, artifact);
		} catch (AccessRightsException ex) {
			e = ex;
		}
		assertNotNull(e);


		// Releasing with false discards the draft. The committed 16 bytes stay, tempOwner is
		// cleared, and downloadTemporary returns null.
		artifactManager.releaseTemporary(admin, artifact, null, false);
		cont = artifactManager.download(admin, artifact, actionData);
		assertNotNull(cont);
		assertEquals(content.getBytes().length, cont.length);

		assertNull(artifact.getAdditionalInfo().getTempOwner());

		cont = artifactManager.downloadTemporary(admin, artifact);
		assertNull(cont);


		// A fresh stream is needed because the earlier ActionData's stream was already consumed by
		// the previous upload.
		actionData = new ActionData("updated content", null, new ByteArrayInputStream(tempContent.getBytes()), null);
		artifactManager.uploadTemporary(admin, artifact, actionData);

		e = null;
		try {
			// The customer may not release a draft owned by the admin, whether committing or
			// discarding.
			artifactManager.releaseTemporary(customer, artifact, new ActionData(null), true);
		} catch (AccessRightsException ex) {
			e = ex;
		}
		assertNotNull(e);

		// Releasing with true commits the draft. The regular download now returns the 24 bytes and
		// the revision becomes "3".
		artifactManager.releaseTemporary(admin, artifact, new ActionData(null), true);
		cont = artifactManager.download(admin, artifact, actionData);
		assertNotNull(cont);
		assertEquals(tempContent.getBytes().length, cont.length);

		assertEquals("3", artifact.getAdditionalInfo().getRevision());
		assertNull(artifact.getAdditionalInfo().getTempOwner());

		cont = artifactManager.downloadTemporary(admin, artifact);
		assertNull(cont);

		// content is reassigned to "New content", but the draft on the next line is still built
		// from tempContent. Only the update after it writes the 11-byte content.
		content = "New content";
		actionData = new ActionData("updated content", null, new ByteArrayInputStream(tempContent.getBytes()), null);
		artifactManager.uploadTemporary(admin, artifact, actionData);
		actionData = new ActionData("updated content", null, new ByteArrayInputStream(content.getBytes()), null);
		// A regular update while a draft is pending wins. The 11 bytes become current, the
		// revision becomes "4", and the draft and its owner are gone.
		artifactManager.update(admin, artifact, actionData);

		cont = artifactManager.download(admin, artifact, actionData);
		assertNotNull(cont);
		assertEquals(content.getBytes().length, cont.length);
		assertEquals("4", artifact.getAdditionalInfo().getRevision());

		assertNull(artifact.getAdditionalInfo().getTempOwner());
		cont = artifactManager.downloadTemporary(admin, artifact);
		assertNull(cont);
	}

	/**
	 * tests that personal user wiki pages can be modified by
	 * users without changing the page's owner.
	 */
	public void testPersonalWikiPagesOwnerCanNotBeModified() throws Exception {
		// The artifact is reloaded through the DAO, so the check does not go through the manager's
		// permission handling.
		ArtifactDto artifact = TestObjectFactory.createPersonalArtifact(getCustomer());
		artifactManager.create(getCustomer(), artifact, new ActionData(null));
		artifact = artifactDao.findById(artifact.getId());

		// change owner and modify the object
		artifact.setOwner(getProjectAdmin());
		artifact.setName("blah");

		artifactManager.update(getCustomer(), artifact, new ActionData(null));

		ArtifactDto reloaded = artifactDao.findById(artifact.getId());
		assertEquals("Owner must not change!", getCustomer(), reloaded.getOwner());
		assertEquals("But name must change!", "blah", reloaded.getName());
	}

	/**
	 * Tests if removed artifact can be correctly overwritten by a new artifact with the same name
	 */
	public void testOverwritingRemovedArtifact() throws Exception {
		// Creates a directory and removes it. The deleted record must still be found by example,
		// flagged deleted. A new directory with the same name must then be creatable, and the name
		// lookup must return only the new one.
		ArtifactDto dir1 = TestObjectFactory.createArtifact();
		dir1.setTypeId(2);
		dir1.setProject(getProject());
		String name = "MyTestDir";
		dir1.setName(name);

		artifactManager.create(getProjectAdmin(), dir1, new ActionData(null));
		assertTrue(dir1.isExists());

		// remove marks the artifact deleted rather than purging it. findById hides it, as the null
		// check shows, but the record still exists.
		artifactManager.remove(getProjectAdmin(), dir1.getId(), null);
		ArtifactDto zombi1 = artifactManager.findById(getProjectAdmin(), dir1.getId());
		assertNull(zombi1);

		// A clone with a null id forces findByExample to match by attributes. That reaches the
		// deleted record with the same id and the deleted flag set.
		zombi1 = (ArtifactDto)dir1.clone();
		zombi1.setId(null);
		zombi1 = artifactManager.findByExample(getProjectAdmin(), zombi1, null);
		assertNotNull(zombi1);
		assertEquals(dir1.getId(), zombi1.getId());
		assertTrue(zombi1.isDeleted());

		ArtifactDto dir2 = TestObjectFactory.createArtifact();
		dir2.setTypeId(2);
		dir2.setProject(getProject());

		dir2.setName(name);
		// Creating a directory with the name of the deleted one must succeed and report isExists.
		artifactManager.create(getProjectAdmin(), dir2, new ActionData(null));
		assertTrue(dir2.isExists());

		// The name lookup in the project returns exactly one artifact: the new dir2, not the
		// deleted dir1.
		List<ArtifactDto> check = artifactDao.findByScopeAndName(null, getProject(), null, name, null, true, null);
		assertNotNull(check);
		assertEquals(1, check.size());
		assertTrue(check.contains(dir2));
		assertFalse(check.contains(dir1));
	}

	public void testCutAndPaste() throws Exception {
		// CopyPasteTest is a nested TestCase that no runner executes, so its setUp is called
		// directly to build the source and target trees.
		CopyPasteTest copyPasteTest = new CopyPasteTest();
		copyPasteTest.setUp();
		String originalContent = getContent(copyPasteTest.user, copyPasteTest.sourceDocs.doc);

		// move returns a map from each source artifact to its moved counterpart. The source tree
		// holds one directory and one document, hence two entries.
		Map<ArtifactDto, ArtifactDto> copyMap = artifactManager.move(copyPasteTest.user,
				copyPasteTest.testRoot,
				copyPasteTest.newRoot,
				ArtifactManager.DOCUMENTS);
		assertEquals(2, copyMap.size()); // one directory and one document
		ArtifactDto movedDir = (ArtifactDto)copyMap.get(copyPasteTest.sourceDocs.rootDirectory);
		assertNotNull(movedDir);
		// The moved directory must sit under the target root and take the target's project. The
		// document must stay under the moved directory.
		assertArtifactHasParent(movedDir, copyPasteTest.newRoot);
		ArtifactDto movedDoc = (ArtifactDto)copyMap.get(copyPasteTest.sourceDocs.doc);
		assertNotNull(movedDoc);
		assertArtifactHasParent(movedDoc, movedDir);
		String movedContent = getContent(copyPasteTest.user, movedDoc);
		assertEquals("Conent of the moved document must not change", originalContent, movedContent);
	}

	public void testMoveBetweenProjects() throws Exception {
		// A top-level directory (type 2) in the current project. Three notification subscriptions
		// are attached to it before it is moved into a new project.
		ArtifactDto artifact = createArtifact(2, "specialFiles", null);

		// Role-based subscription for the admin role.
		ArtifactNotificationConfigDto subscription1 = new ArtifactNotificationConfigDto();
		subscription1.setArtifact(artifact);
		subscription1.setRole(getProjectAdminRole());
		subscription1.setReadNotification(ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
		subscription1.setWriteNotification(ArtifactNotificationConfigDto.SUBSCRIBED);

		// User-based subscription for the fixture customer.
		ArtifactNotificationConfigDto subscription2 = new ArtifactNotificationConfigDto();
		subscription2.setArtifact(artifact);
		subscription2.setUser(getCustomer());
		subscription2.setReadNotification(ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
		subscription2.setWriteNotification(ArtifactNotificationConfigDto.SUBSCRIBED);

		// a user with no role
		UserDto newUser = TestObjectFactory.createUser();
		userDao.create(newUser);
		garbage.add(newUser);

		// a user with a role
		createRole(newUser, "Customer", 3);

		// User-based subscription for newUser, whose role was created in the original project.
		ArtifactNotificationConfigDto subscription3 = new ArtifactNotificationConfigDto();
		subscription3.setArtifact(artifact);
		subscription3.setUser(newUser);
		subscription3.setReadNotification(ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
		subscription3.setWriteNotification(ArtifactNotificationConfigDto.SUBSCRIBED);
		artifactDao.setNotificationConfig(Arrays.asList(subscription1, subscription2, subscription3));

		// Switches the fixture to a new project. destination is an unsaved DTO with only that
		// project set, used as the move target.
		createProjectAndSetupAcl();

		ArtifactDto destination = new ArtifactDto();
		destination.setProject(getProject());

		assertFalse(IdentifiableDto.equals(artifact.getProject(), destination.getProject()));

		// The move runs as the artifact's owner, with a single-item source list.
		Map<ArtifactDto, ArtifactDto> result = artifactManager.move(artifact.getOwner(), Collections.singletonList(artifact),
				destination, null);
		assertEquals(1, result.size());

		// The result is looked up under the original artifact's id, so the move must keep the id.
		// Of the three subscriptions, two must remain: the admin-role one and the customer one.
		// newUser's must not.
		Map<Integer, List<ArtifactNotificationConfigDto>> subscriptions = artifactDao.findArtifactNotificationConfig(
						Collections.singletonList(result.get(artifact)), null, null);
		assertEquals(1, subscriptions.size());
		List<ArtifactNotificationConfigDto> subscribers = subscriptions.get(artifact.getId());
		assertNotNull(subscribers);
		assertEquals(2, subscribers.size());

		// Each remaining subscriber is either the admin role or, when no role is set, the customer
		// user.
		for (ArtifactNotificationConfigDto subscriber : subscribers) {
			if (subscriber.getRole() != null) {
				assertEquals(getProjectAdminRole(), subscriber.getRole());
			} else {
				assertEquals(getCustomer(), subscriber.getUser());
			}
		}
	}

	/**
	 * Builds the standard test documents in the current project as its admin and registers the
	 * builder in garbage. Callers use its rootDirectory and doc.
	 */
	private TestDocumentsBuilder createTestDocuments() throws AccessRightsException, ArtifactNameConflictException,
			DocumentSccException, ChangeVetoedException {
		TestDocumentsBuilder builder = new TestDocumentsBuilder(artifactManager, getProject(), getProjectAdmin());
		builder.build();
		garbage.add(builder);
		return builder;
	}

	/**
	 * Shared fixture for the copy and move tests. Project A holds the source tree, which is its
	 * single top-level directory. Project B holds the target root. One user gets admin rights in
	 * both.
	 */
	class CopyPasteTest extends TestCase {
		private TestDocumentsBuilder sourceDocs;
		private List<ArtifactDto> testRoot;
		private ArtifactDto newRoot;
		private UserDto user;
		private TestDocumentsBuilder targetDocs;

		@Override
		protected void setUp() throws Exception {
			createProjectAndSetupAcl();
			sourceDocs = createTestDocuments();
			ArtifactDto rootDir = sourceDocs.rootDirectory;
			// Type 2 restricts the result to top-level directories of project A. Exactly one is
			// expected, and it must be the builder's root.
			testRoot = artifactManager.findTopByProjectAndType(getProjectAdmin(), getProject().getId(), new Integer(2));
			assertNotNull(testRoot);
			assertEquals(1, testRoot.size());
			assertEquals(rootDir, testRoot.get(0));

			// A's group and admin role must be captured here, before the next
			// createProjectAndSetupAcl switches the fixture's getters to project B.
			GroupDto groupProjectA = getProjectGroup();
			RoleDto adminRoleProjectA = getProjectAdminRole();

			createProjectAndSetupAcl();
			targetDocs =  createTestDocuments();
			newRoot = targetDocs.rootDirectory;

			// The admin fetched after the second setup is given A's admin role in A's group. The
			// same user can then read the source tree and write into B's root.
			Acl.setUserRole(getProjectAdmin(), adminRoleProjectA, groupProjectA);
			user = getProjectAdmin();
		}
	}


	public void testCopyAndPaste() throws Exception {
		// Same two-project fixture as testCutAndPaste, but copying leaves the source in place. The
		// copies must be new entities with equal names and equal content.
		CopyPasteTest copyPasteTest = new CopyPasteTest();
		copyPasteTest.setUp();

		Map<ArtifactDto, ArtifactDto> copyMap = artifactManager.copy(copyPasteTest.user,
				copyPasteTest.testRoot,
				copyPasteTest.newRoot,
				ArtifactManager.DOCUMENTS);

		assertEquals(2, copyMap.size()); // one directory and one document
		ArtifactDto copiedDir = (ArtifactDto)copyMap.get(copyPasteTest.sourceDocs.rootDirectory);
		assertNotNull(copiedDir);
		// The copied directory must be a distinct persisted directory under B's root.
		assertCopiedDirEquals(copyPasteTest.sourceDocs.rootDirectory, copiedDir);
		assertArtifactHasParent(copiedDir, copyPasteTest.newRoot);

		ArtifactDto copiedDoc = (ArtifactDto)copyMap.get(copyPasteTest.sourceDocs.doc);
		assertNotNull(copiedDoc);
		// The copied document must match the original's content and sit under the copied
		// directory, not under the source directory.
		assertCopiedFileEquals(copyPasteTest.user, copyPasteTest.sourceDocs.doc, copiedDoc);
		assertArtifactHasParent(copiedDoc, copiedDir);
	}

	/**
	 * Downloads the committed content with a null ActionData and decodes the bytes with the
	 * platform default charset.
	 */
	private String getContent(UserDto user, ArtifactDto doc) throws DocumentSccException {
		return new String(artifactManager.download(user, doc, null));
	}

	/**
	 * Compares content after reloading the copy, so the check reads what the copy operation
	 * stored.
	 */
	private void assertCopiedFileEquals(UserDto user, ArtifactDto originalDoc, ArtifactDto copiedDoc) throws DocumentSccException {
		copiedDoc = assertCopiedArtifact(originalDoc, copiedDoc);
		String originalContent = getContent(user, originalDoc);
		String copiedContent = getContent(user, copiedDoc);
		assertEquals(originalContent, copiedContent);
		assertEquals(false, copiedDoc.isDirectory());
	}

	/**
	 * Reloads the copy by id. Both the DTO equality and the ids must differ from the original,
	 * while the names match. The reloaded DTO is returned so callers check the stored state.
	 */
	private ArtifactDto assertCopiedArtifact(ArtifactDto original, ArtifactDto copiedArt) {
		copiedArt = artifactDao.findById(copiedArt.getId());
		assertFalse("Original and copied are different entities", original.equals(copiedArt));
		assertFalse("Original and copied are different entities", original.getId().equals(copiedArt.getId()));
		assertEquals(original.getName(), copiedArt.getName());
		return copiedArt;
	}

	/**
	 * A copied directory must still be a directory after reload.
	 */
	private void assertCopiedDirEquals(ArtifactDto originalDir, ArtifactDto copiedDir) {
		copiedDir = assertCopiedArtifact(originalDir, copiedDir);
		assertEquals(true, copiedDir.isDirectory());
	}

	/**
	 * Reloads the artifact so the parent and project checks read persisted values rather than the
	 * DTO returned by copy or move.
	 */
	private void assertArtifactHasParent(ArtifactDto art, ArtifactDto expectedParent) {
		art = artifactDao.findById(art.getId());
		assertEquals(expectedParent.getId(), art.getParent().getId());
		assertEquals("Must be in same project as its parent", expectedParent.getProject(), art.getProject());
	}

	/**
	 * Exercises access checks on move and copy with the customer in a project tree from
	 * createTree1. Rejected moves must leave artifacts in place. Copied items must keep their
	 * source permissions. A move into a descendant is rejected, while a copy into a descendant is
	 * allowed.
	 */
	public void testCopyWithProject() {
		createProjectAndSetupAcl();
		final Map<String, ArtifactDto> tree = createTree1();

		// Spring's AssertThrows makes runTest fail unless test() throws AccessRightsException. The
		// assertions inside only prepare the state for the final move call.
		new AssertThrows(AccessRightsException.class) {
			@Override
			public void test() throws Exception {
				ArtifactDto wiki = tree.get("Introduction.wki");
				assertNotNull(wiki);
				// A non-recursive read-only grant on the wiki page. The customer's move of it into
				// examples must then be refused.
				artifactManager.setPermissions(wiki, getProjectCustomerRole(), ArtifactManager.ReadOnly, false);
				ArtifactDto foundWikiPage = artifactManager.findById(getCustomer(), wiki.getId());
				assertFalse(foundWikiPage.isWritable());

				ArtifactDto examplesDir = tree.get("examples");
				assertTrue(examplesDir != null && examplesDir.isDirectory());

				artifactManager.move(getCustomer(), PersistenceUtils.createSingleItemList(wiki), examplesDir, ArtifactManager.DOCUMENTS);
			}
		}.runTest();

		// After the refused move the wiki page is still at the top level.
		ArtifactDto wiki = lookupArtifact(tree, "Introduction.wki");
		assertNull(wiki.getParent());

		// turn off acl in single files
		new AssertThrows(AccessRightsException.class) {
			@Override
			public void test() throws Exception {
				// duke2 already occupies examples/pictures/duke.gif. It is made read-only for the
				// customer before an equally named file is moved onto that location.
				ArtifactDto duke2 = lookupArtifact(tree, "examples/pictures/duke.gif");
				assertNotNull(duke2);
				artifactManager.setPermissions(duke2, getProjectCustomerRole(), ArtifactManager.ReadOnly, false);
				ArtifactDto foundDuke2 = artifactManager.findById(getCustomer(), duke2.getId());
				assertFalse(foundDuke2.isWritable());

				ArtifactDto pictures = lookupArtifact(tree, "examples/pictures");
				assertTrue(pictures != null && pictures.isDirectory());

				artifactManager.move(getCustomer(), PersistenceUtils.createSingleItemList(tree.get("images/duke.gif")), pictures, ArtifactManager.DOCUMENTS);
			}
		}.runTest();

		// The refused move leaves images/duke.gif in images.
		ArtifactDto duke1 = (ArtifactDto)artifactDao.findByScopeAndName(getProject(), lookupArtifact(tree, "images"), "duke.gif", null);
		assertNotNull(duke1);

		ArtifactDto people = lookupArtifact(tree, "images/people");
		// Recursive read-only on images/people, so janos.jpg under it is not writable for the
		// customer.
		artifactManager.setPermissions(people, getProjectCustomerRole(), ArtifactManager.ReadOnly, true);
		ArtifactDto foundPeople = artifactManager.findById(getCustomer(), lookupArtifact(tree, "images/people/janos.jpg").getId());
		assertFalse(foundPeople.isWritable());

		ArtifactDto pictures = lookupArtifact(tree, "examples/pictures");
		// Recursive read-write on examples/pictures, so its existing duke.gif is writable for the
		// customer.
		artifactManager.setPermissions(pictures, getProjectCustomerRole(), ArtifactManager.ReadWrite, true);
		ArtifactDto foundPictures = artifactManager.findById(getCustomer(), lookupArtifact(tree, "examples/pictures/duke.gif").getId());
		assertTrue(foundPictures.isWritable());

		@SuppressWarnings("unchecked")
		List<ArtifactDto> sources = new ArrayList(2);
		sources.add(lookupArtifact(tree, "images/logos/oblavel.gif"));
		sources.add(people);
		// Any Throwable is caught and passed to assertNull, so a failure reports the exception in
		// the message instead of erroring out.
		try {
			artifactManager.copy(getCustomer(), sources, pictures, ArtifactManager.DOCUMENTS);
		} catch (Throwable ex) {
			assertNull("Copy operation failed: " + ex, ex);
		}

		List<ArtifactDto> content = artifactDao.findByParent(null, pictures.getId());
		// The 3 children of pictures are the existing duke.gif plus the copied oblavel.gif and
		// people directory.
		assertEquals(3, content.size());
		ArtifactDto zsolt2 = null;
		for (ArtifactDto obj : content) {
			if ("examples/pictures/people".equals(obj.getPath())) {
				assertTrue(obj.isDirectory());
				zsolt2 = (ArtifactDto)artifactDao.findByScopeAndName(getProject(), obj, "zsolt.jpg", null);
				break;
			}
		}
		// The copied zsolt.jpg is not writable for the customer. It kept the read-only grant from
		// the source people directory rather than taking the read-write grant of pictures.
		assertNotNull(zsolt2);
		assertEquals("examples/pictures/people/zsolt.jpg", zsolt2.getPath());
		ArtifactDto foundZsolt2 = artifactManager.findById(getCustomer(), zsolt2.getId());
		assertFalse(foundZsolt2.isWritable());

		// Test targeting this very directory and also part of the sources
		new AssertThrows(CopyToSubdirectoryException.class) {
			@Override
			public void test() throws Exception {
				ArtifactDto source = lookupArtifact(tree, "images");
				ArtifactDto target = lookupArtifact(tree, "images/logos");
				artifactManager.move(getCustomer(), PersistenceUtils.createSingleItemList(source), target, ArtifactManager.DOCUMENTS);
			}
		}.runTest();

		// The refused move leaves logos unchanged: its scope is still "images" and it still has
		// two children.
		ArtifactDto logos = lookupArtifact(tree, "images/logos");
		assertEquals("images", logos.getScopeName());
		content = artifactDao.findByParent(null, logos.getId());
		assertEquals(2, content.size());
		ArtifactDto images = lookupArtifact(tree, "images");

		// Copying images into its own descendant logos is permitted. logos gains one child (2 to
		// 3), and its recursive count, which includes logos itself, must reach 11.
		try {
			artifactManager.copy(getCustomer(), PersistenceUtils.createSingleItemList(images), logos, ArtifactManager.DOCUMENTS);
			content = artifactDao.findByParent(null, logos.getId());
			assertEquals(3, content.size());
			content = artifactDao.findAllRecursively(PersistenceUtils.createSingleItemList(logos));
			assertEquals(11, content.size());
		} catch (Throwable ex) {
			assertNull("Copying directory to its own subdirectory failed unexpectedly: " + ex, ex);
		}
	}

	/**
	 * Copies a subtree from one project into another as the customer, then moves another subtree
	 * as the admin. Approval workflows must not travel to the target project. Read-only grants
	 * must carry over. Moved artifacts must take the target project and rewritten scope names.
	 */
	public void testCopyBetweenProjects() {
		createProjectAndSetupAcl();
		ProjectDto sourceProject = getProject();
		ArtifactApprovalWorkflowDto artifactApprovalWorkflow = TestObjectFactory.createArtifactApprovalWorkflow();
		artifactApprovalWorkflow.setProject(sourceProject);
		// The workflow belongs to the source project. It is attached to examples and later to
		// logos to prove that neither copy nor move carries it across.
		artifactApprovalManager.createArtifactApprovalWorkflow(getProjectAdmin(), artifactApprovalWorkflow);
		Map<String, ArtifactDto> source = createTree1();

		ArtifactDto pictures = lookupArtifact(source, "examples/pictures");
		// Recursive read-only on examples/pictures for the customer, whose effect is checked again
		// on the copies.
		artifactManager.setPermissions(pictures, getProjectCustomerRole(), ArtifactManager.ReadOnly, true);
		ArtifactDto foundPictures = artifactManager.findById(getCustomer(), lookupArtifact(source, "examples/pictures/duke.gif").getId());
		assertFalse(foundPictures.isWritable());

		createProjectAndSetupAcl();
		// Switches to a second project and builds its own tree. release2 there becomes the copy
		// target.
		Map<String, ArtifactDto> target = createTree2();
		assertFalse(sourceProject.equals(getProject()));

		ArtifactDto release2 = lookupArtifact(target, "releases/release2");

		Throwable ex2 = null;
		Map<ArtifactDto, ArtifactDto> copyMap = null;
		try {
			ArtifactDto examples = lookupArtifact(source, "examples");
			examples.getAdditionalInfo().setApprovalWorkflow(artifactApprovalWorkflow);
			// The workflow reference is persisted through the manager before copying.
			artifactManager.update(getProjectAdmin(), examples, new ActionData(null));

			List<ArtifactDto> list = PersistenceUtils.createSingleItemList(examples);
			List<ArtifactDto> content = artifactDao.findAllRecursively(list);
			// The examples subtree is 5 artifacts including examples itself. The customer copies
			// it even though part of it is read-only for them.
			assertEquals(5, content.size());
			copyMap = artifactManager.copy(getCustomer(), list, release2, ArtifactManager.DOCUMENTS);
		} catch (Throwable ex) {
			ex2 = ex;
		}
		assertNull("Copying source:examples to target:releases/release2 failed unexpectedly: " + ex2, ex2);

		List<ArtifactDto> content = artifactDao.findByParent(null, release2.getId());
		assertEquals(1, content.size());
		// release2 has one direct child, the copied examples. The recursive count is release2 plus
		// the 5 copies, giving 6.
		content = artifactDao.findAllRecursively(PersistenceUtils.createSingleItemList(release2));
		assertEquals("Not all source artifacts were copied", 6, content.size());
		// copyMap stays null if copy threw, but the assertNull above fails first in that case.
		assertApprovalWorkflowNotCopiedBetweenProjects(copyMap);

		ArtifactDto duke2 = null;
		for (ArtifactDto obj : content) {
			if ("releases/release2/examples/pictures".equals(obj.getPath())) {
				assertTrue(obj.isDirectory());
				duke2 = (ArtifactDto)artifactDao.findByScopeAndName(getProject(), obj, "duke.gif", null);
				break;
			}
		}
		assertNotNull(duke2);
		assertEquals("releases/release2/examples/pictures/duke.gif", duke2.getPath());

		// The copied duke.gif and its copied pictures directory stay read-only for the customer in
		// the target project.
		ArtifactDto foundDuke = artifactManager.findById(getCustomer(), duke2.getId());
		assertFalse(foundDuke.isWritable());

		ArtifactDto pictures2 = duke2.getParent();
		ArtifactDto foundPictures2 = artifactManager.findById(getCustomer(), pictures2.getId());
		assertFalse(foundPictures2.isWritable());

		ArtifactDto logos = lookupArtifact(source, "images/logos");
		assertEquals(sourceProject, logos.getProject());

		// no rights
		try {
			artifactManager.move(getCustomer(),
					PersistenceUtils.createSingleItemList(logos),
					foundPictures2,
					ArtifactManager.DOCUMENTS);
			fail("Moving source:images/logos to target:releases/release2/examples/pictures should have been denied");
		} catch (AccessRightsException ex) {
			// OK, this exception was expected
		} catch (Throwable ex) {
			assertNull("Moving source:images/logos to target:releases/release2/examples/pictures failed unexpectedly: " +
					ex, ex);
		}
		// For the admin the same directory is writable, so the admin can perform the move.
		foundPictures2 = artifactManager.findById(getProjectAdmin(), pictures2.getId());
		assertTrue(foundPictures2.isWritable());

		// The workflow is set straight through the DAO, bypassing the manager's update.
		logos.getAdditionalInfo().setApprovalWorkflow(artifactApprovalWorkflow);
		artifactDao.update(logos);
		try {
			// move also returns a source-to-result map. It is checked below for the same workflow
			// rule as copy.
			copyMap = artifactManager.move(getProjectAdmin(),
					PersistenceUtils.createSingleItemList(logos),
					foundPictures2,
					ArtifactManager.DOCUMENTS);
		} catch (Throwable ex) {
			assertNull("Moving source:images/logos to target:releases/release2/examples/pictures failed unexpectedly: " +
					ex, ex);
		}
		assertApprovalWorkflowNotCopiedBetweenProjects(copyMap);

		// The reloaded logos keeps its id but now has the target project, the parent pictures2,
		// and a scope rewritten to the new path.
		logos = (ArtifactDto)artifactDao.findById(logos.getId());
		assertEquals(getProject(), logos.getProject());
		assertEquals(pictures2, logos.getParent());
		assertEquals("releases/release2/examples/pictures", logos.getScopeName());
		content = artifactDao.findByParent(null, logos.getId());
		assertEquals(2, content.size());

		// Both children of logos follow it into the target project with their scope names
		// rewritten.
		for (ArtifactDto obj : content) {
			assertEquals(getProject(), obj.getProject());
			assertEquals("releases/release2/examples/pictures/logos", obj.getScopeName());
		}
	}

	/**
	 * Requires a non-null map. Every copied or moved artifact must have additionalInfo present and
	 * its approval workflow cleared.
	 */
	private void assertApprovalWorkflowNotCopiedBetweenProjects(Map<ArtifactDto, ArtifactDto> copyMap) {
		for (ArtifactDto copied : copyMap.values()) {
			assertTrue("Copied must not have an approval workflow",
					copied.getAdditionalInfo() != null &&
					copied.getAdditionalInfo().getApprovalWorkflow() == null);
		}
	}

	/**
	 * Copies images, logos and oblavel.gif (3 artifacts) to the top level of another project. The
	 * intermediate directories that contain nothing but the next level must be recreated, each
	 * with exactly one child.
	 */
	public void testCopyEmptyIntermediateDirsBetweenProjects() {
		createProjectAndSetupAcl();
		ProjectDto sourceProject = getProject();
		Map<String, ArtifactDto> source = createTree3();

		createProjectAndSetupAcl();
		// assertNotSame compares references, confirming the fixture handed out a different project
		// object.
		assertNotSame(sourceProject, getProject());

		ArtifactDto images = lookupArtifact(source, "images");

		Throwable ex2 = null;
		try {
			List<ArtifactDto> list = PersistenceUtils.createSingleItemList(images);
			List<ArtifactDto> content = artifactDao.findAllRecursively(list);
			// An unsaved DTO with only the project set serves as the destination.
			ArtifactDto destination = new ArtifactDto();
			destination.setProject(getProject());
			assertEquals(3, content.size());
			artifactManager.copy(getCustomer(), list, destination, ArtifactManager.DOCUMENTS);
		} catch (Throwable ex) {
			ex2 = ex;
		}
		assertNull("Copying source:images to target:null failed unexpectedly: " + ex2, ex2);

		// The copy is found at the top level of the new project by name. The chain images, logos,
		// oblavel.gif is then followed one child at a time.
		ArtifactDto copied_images = (ArtifactDto)artifactDao.findByScopeAndName(null, getProject(), null, "images", Boolean.FALSE);
		assertNotNull(copied_images);

		List<ArtifactDto> content = artifactDao.findByParent(null, copied_images.getId());
		assertEquals(1, content.size());
		ArtifactDto copied_logos = content.get(0);
		assertEquals("logos", copied_logos.getName());

		content = artifactDao.findByParent(null, copied_logos.getId());
		assertEquals(1, content.size());
		assertEquals("oblavel.gif", content.get(0).getName());
	}

	/**
	 * Removes examples/pictures/duke.gif, which leaves a deleted record, then copies
	 * images/duke.gif to that same location. The copy must get a new id and start at revision "1".
	 * The deleted record must no longer be found by id.
	 */
	public void testCopySameNameOverDeletedFile() throws Exception {
		createProjectAndSetupAcl();
		final Map<String, ArtifactDto> tree = createTree1();

		ArtifactDto duke1 = lookupArtifact(tree, "images/duke.gif");
		ArtifactDto duke2 = lookupArtifact(tree, "examples/pictures/duke.gif");
		try {
			artifactManager.remove(getProjectAdmin(), duke2.getId(), null);
		} catch (Throwable ex) {
			assertNull("Remove operation failed: " + ex, ex);
		}

		ArtifactDto pictures = lookupArtifact(tree, "examples/pictures");
		ArtifactDto duke2b = (ArtifactDto)artifactDao.findByScopeAndName(getProject(), pictures, "duke.gif", null);
		assertNotNull(duke2b);
		// After remove, the name lookup in pictures still returns the record, flagged deleted.
		assertTrue(duke2b.isDeleted());

		List<ArtifactDto> sources = PersistenceUtils.createSingleItemList(duke1);
		try {
			artifactManager.copy(getProjectAdmin(), sources, pictures, ArtifactManager.DOCUMENTS);
		} catch (Throwable ex) {
			assertNull("Copy operation failed: " + ex, ex);
		}

		ArtifactDto duke1b = (ArtifactDto)artifactDao.findByScopeAndName(getProject(), pictures, "duke.gif", null);
		assertNotNull(duke1b);
		assertFalse(duke1b.getId().equals(duke1.getId()));
		assertFalse(duke1b.getId().equals(duke2.getId()));
		// The copy starts a fresh revision history instead of continuing the deleted file's.
		assertEquals("1", duke1b.getAdditionalInfo().getRevision());
		// After the copy took its place, the deleted duke2 record cannot be found by id at all.
		ArtifactDto duke2c = (ArtifactDto)artifactDao.findById(duke2.getId());
		assertNull(duke2c);
	}

	public void testSearchByPattern() {
		// Removes the project's top-level artifacts, then builds 4 directories and 6 files. Search
		// results can then be counted exactly: 10 items in total.
		UserDto user = getProjectAdmin();
		ProjectDto project = getProject();
		// remove the project's top level artifacts
		List<ArtifactDto> artifacts = artifactManager.findTopByProjectAndType(user, project.getId(), null);
        artifactDao.delete(artifacts);

		ArtifactDto dir1 = createDirectory("dir1", null, project, user);
		ArtifactDto dir2 = createDirectory("dir2", dir1, project, user);
		ArtifactDto dir3 = createDirectory("dir3", dir1, project, user);
		ArtifactDto dir4 = createDirectory("dir4", dir3, project, user);
		createFile("file1.doc", dir2, project, user);
		createFile("file2.xls", dir4, project, user);
		createFile("file3.txt", dir4, project, user);
		createFile("file4.dos", dir3, project, user);
		createFile("file5.xls", dir1, project, user);
		ArtifactDto file6 = createFile("file6.doc", null, project, user);
		garbage.add(dir1);
		garbage.add(file6);

		// Requests a page whose expected result is 5 items out of the full count of 10.
		PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<ArtifactDto>(1, 5, null, 0);
		page = artifactManager.findByPattern(user, project.getId(), null, null, ArtifactConstants.DOCUMENT_TYPES_TO_LIST, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, Boolean.FALSE, page);
		assertEquals(5, page.getList().size());
		assertEquals(10, page.getFullListSize());

		// The customer sees the same 5 of 10 with the type and name filters left null.
		page = artifactManager.findByPattern(getCustomer(), project.getId(), null, null, null, null, Boolean.FALSE, page);
		assertEquals(5, page.getList().size());
		assertEquals(10, page.getFullListSize());

		// With no start directory, each pattern matches file names project-wide. "*.doc" gives
		// file1.doc and file6.doc, "*.xls" gives file2.xls and file5.xls, and "*.txt" and "*.dos"
		// give one file each.
		page = artifactManager.findByPattern(user, project.getId(), null, "*.doc", null, null, Boolean.FALSE, null);
		assertEquals(2, page.getList().size());
		page = artifactManager.findByPattern(user, project.getId(), null, "*.xls", null, null, Boolean.FALSE, null);
		assertEquals(2, page.getList().size());
		page = artifactManager.findByPattern(user, project.getId(), null, "*.txt", null, null, Boolean.FALSE, null);
		assertEquals(1, page.getList().size());
		page = artifactManager.findByPattern(user, project.getId(), null, "*.dos", null, null, Boolean.FALSE, null);
		assertEquals(1, page.getList().size());

		// With dir3 as the start, the search covers its subtree but not dir3 itself: dir4,
		// file2.xls, file3.txt and file4.dos, which is 4.
		page = artifactManager.findByPattern(user, project.getId(), dir3.getId(), null, null, null, Boolean.FALSE, null);
		assertEquals(4, page.getList().size());
		page = artifactManager.findByPattern(user, project.getId(), dir3.getId(), "*.doc", null, null, Boolean.FALSE, null);
		assertEquals(0, page.getList().size());
		page = artifactManager.findByPattern(user, project.getId(), dir3.getId(), "*.xls", null, null, Boolean.FALSE, null);
		assertEquals(1, page.getList().size());
		page = artifactManager.findByPattern(user, project.getId(), dir3.getId(), "*.txt", null, null, Boolean.FALSE, null);
		assertEquals(1, page.getList().size());
		page = artifactManager.findByPattern(user, project.getId(), dir3.getId(), "*.dos", null, null, Boolean.FALSE, null);
		assertEquals(1, page.getList().size());

		// "*.do*" matches .doc and .dos, giving 3. "file*.*" matches all 6 files and no directory.
		// "file*.d*" again gives 3.
		page = artifactManager.findByPattern(user, project.getId(), null, "*.do*", null, null, Boolean.FALSE, null);
		assertEquals(3, page.getList().size());
		page = artifactManager.findByPattern(user, project.getId(), null, "file*.*", null, null, Boolean.FALSE, null);
		assertEquals(6, page.getList().size());
		page = artifactManager.findByPattern(user, project.getId(), null, "file*.d*", null, null, Boolean.FALSE, null);
		assertEquals(3, page.getList().size());


		// Swapping the case of a name found above, for example "file1.doc" to "FILE1.DOC", must
		// still find matches, so pattern matching ignores case.
		page = artifactManager.findByPattern(user, project.getId(), null,
				StringUtils.swapCase(page.getList().get(0).getName()), null, null, Boolean.FALSE, null);
		assertFalse(page.getList().isEmpty());
	}


	/**
	 * Makes an artifact's stored files read-only on disk. A content update of it, and a paste that
	 * would overwrite it, must then fail with DocumentSccException. After the failed paste, the
	 * target directory must still hold only its original child.
	 */
	public void testDocumentSccException() {
		createProjectAndSetupAcl();
		final Map<String, ArtifactDto> tree = createTree1();

		final ArtifactDto wiki = (ArtifactDto)tree.get("Introduction.wki");
		assertNotNull(wiki);
		// Read-only files are made before the update so that writing the new revision fails in the
		// document store.
		setArtifactFilesWritable(wiki, false);

		new AssertThrows(DocumentSccException.class) {
			@Override
			public void test() throws Exception {
				ActionData data = new ActionData("Wiki update", "",
						new ByteArrayInputStream("New Wiki content".getBytes()), null);

				artifactManager.update(getCustomer(), wiki, data);
			}
		}.runTest();

		setArtifactFilesWritable(wiki, true);

		final ArtifactDto duke2 = lookupArtifact(tree, "examples/pictures/duke.gif");
		// duke2 is the file that pasting images' contents into examples/pictures would clash with.
		setArtifactFilesWritable(duke2, false);

		new AssertThrows(DocumentSccException.class) {
			@Override
			public void test() throws Exception {
				ArtifactDto images = tree.get("images");
				assertTrue(images != null && images.isDirectory());

				ArtifactDto pictures = tree.get("examples/pictures");
				assertTrue(pictures != null && pictures.isDirectory());

				@SuppressWarnings("rawtypes")
				List content = artifactDao.findByParent(null, images.getId());
				// The raw list holds images' direct children, which include a duke.gif. Pasting it
				// over the read-only duke2 must raise DocumentSccException.
				documentManager.pasteDocuments(getCustomer(), getProject(), pictures, content, false);
			}
		}.runTest();

		setArtifactFilesWritable(duke2, true);

		// examples/pictures still has exactly one child, so the failed paste left no partial
		// copies.
		@SuppressWarnings("rawtypes")
		List content = artifactDao.findByParent(null, duke2.getParent().getId());
		assertEquals(1, content.size());
	}

	public void testRestore() throws Exception {
		// Removes the builder's root directory and restores it from the reloaded, deleted DTO.
		// Null lists, empty lists and an id with no record are then each expected to pass without
		// an exception.
		TestDocumentsBuilder docBuilder = createTestDocuments();
		ArtifactDto doc = docBuilder.rootDirectory;
		artifactManager.remove(doc.getOwner(), doc.getId(), null);
		ArtifactDto doc2 = artifactDao.findById(doc.getId());
		assertTrue(doc2.isDeleted());

		// use the ArtifactDto reloaded after the removal
		artifactManager.restore(getProjectAdmin(), PersistenceUtils.createList(doc2), null);
		doc2 = artifactDao.findById(doc.getId());
		assertFalse(doc2.isDeleted());

		// handle NULL and empty lists properly
		artifactManager.restore(getProjectAdmin(), null, null);
		List<ArtifactDto> list = new ArrayList<ArtifactDto>();
		artifactManager.restore(getProjectAdmin(), list, null);

		// ignore and log not existing docs
		ArtifactDto notExistingDoc = new ArtifactDto();
		notExistingDoc.setDeleted(true);
		// Integer.MAX_VALUE is used as an id that no artifact created by these tests is expected
		// to reach.
		notExistingDoc.setId(Integer.MAX_VALUE);
		artifactManager.restore(getProjectAdmin(), PersistenceUtils.createList(notExistingDoc), null);
	}

	// only makes the files read-only; with writable == true the files are left untouched
	protected void setArtifactFilesWritable(ArtifactDto artifact, boolean writable) {
		// Each artifact's files live in a two-level directory under the project's document root,
		// split by 1000. For example, id 12345 maps to root/12/345. A null project uses the root
		// that getDocumentRootDir returns for null.
		ProjectDto project = artifact.getProject();
		File root = ArtifactManager.getDocumentScc().getDocumentRootDir(project != null ? project.getId() : null);
		int documentId = artifact.getId().intValue();
		int majorId = documentId / 1000;
		int minorId = documentId % 1000;
		File majorDir = new File(root, Integer.toString(majorId));
		File dir = new File(majorDir, Integer.toString(minorId));
		// listFiles returns null when the directory does not exist. len is then 0 and nothing is
		// changed.
		File[] files = dir.listFiles();
		int len = files == null ? 0 : files.length;
		for (int i = 0; i < len; i++) {
			if (!writable) {
                files[i].setReadOnly();
			}
		}
	}

	@Override
	protected ArtifactDto createArtifact(int type, String name, ArtifactDto parent, ProjectDto project, UserDto owner) {
		// A parent must already be persisted and must not be of type 1, the only type given
		// content below.
		assertTrue(parent == null || (parent.getId() != null && parent.getTypeId() != null && parent.getTypeId().intValue() != 1));

		// Fails the test before creating anything if the lookup with Boolean.FALSE already finds
		// an artifact of this name under the same project and parent.
		ArtifactDto obj = (ArtifactDto) artifactDao.findByScopeAndName(project, parent, name, Boolean.FALSE);
		ActionData data = null;
		assertNull("An artifact with this name already exists at this location", obj);

		obj = TestObjectFactory.createArtifact();
		obj.setProject(project);
		obj.setOwner(owner);
		obj.setTypeId(new Integer(type));
		obj.setName(name);
		obj.setParent(parent);
		// A fresh additionalInfo replaces whatever TestObjectFactory put there.
		obj.setAdditionalInfo(new ArtifactAdditionalInfoDto());

		// Only type 1 gets a content stream. Every other type, such as directories, is created
		// with a null ActionData.
		if (type == 1) {
			data = new ActionData("Test document", "", new ByteArrayInputStream("Test content".getBytes()), null);
		}

		// An exception is logged and then turned into an assertion failure whose message carries
		// it.
		try {
			artifactManager.create(owner, obj, data);
		} catch (Exception e) {
			logger.error("Unexpected exeption", e);
			assertNull("Creating test artifact failed unexpectedly: " + e, e);
		}

		// Returns the reloaded record so callers see persisted values such as the path, scope and
		// revision.
		return (ArtifactDto)artifactDao.findById(obj.getId());
	}

	/**
	 * Builds images, then images/logos, then a type-1 file inside logos, each created before its
	 * child. Keys are each artifact's path, so lookups use strings such as "images/logos". The
	 * TreeMap keeps them sorted by path.
	 */
	protected TreeMap<String, ArtifactDto> createTree3() {
		TreeMap<String, ArtifactDto> tree = new TreeMap<String, ArtifactDto>();
		ArtifactDto images = createArtifact(2, "images", null);
		ArtifactDto logos = createArtifact(2, "logos", images);
		ArtifactDto intl = createArtifact(1, "oblavel.gif", logos);

		tree.put(images.getPath(), images);
		tree.put(logos.getPath(), logos);
		tree.put(intl.getPath(), intl);

		return tree;
	}

	/**
	 * creates a short delay to avoid same timestamps between
	 * two operations
	 */
	private void makePause() {
		// Sleeps one second. An InterruptedException is ignored, so an interrupt ends the pause
		// early.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) { }
	}

}

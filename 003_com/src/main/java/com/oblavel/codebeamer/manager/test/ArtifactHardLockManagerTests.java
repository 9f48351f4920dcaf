/*
 * Checks the hard lock cycle on a directory artifact. A directory owned by the project admin is
 * created through artifactManager and reloaded. Then one ArtifactLocks instance, built on a mock
 * request for that admin, is asked canLock and canUnlock before and after locking it. The expected
 * answers flip from lockable and not unlockable to the reverse.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.lock.ArtifactLocks;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import javax.servlet.http.HttpServletRequest;

public class ArtifactHardLockManagerTests extends AbstractProjectPersistenceTests {

	public void testLock() throws Exception {
		UserDto projectAdmin = getProjectAdmin();
		
		// prepare our test directory
		ArtifactDto dirForProjectAdmin = TestObjectFactory.createArtifact();
		dirForProjectAdmin.setProject(getProject());
		dirForProjectAdmin.setOwner(projectAdmin);
		dirForProjectAdmin.setAdditionalInfo(null);
		dirForProjectAdmin.setTypeId(2);
		artifactManager.create(projectAdmin, dirForProjectAdmin, null);
		// The readable and writable flags are asserted on the object returned by findById, not on
		// the one passed to create.
		dirForProjectAdmin = artifactManager.findById(projectAdmin, dirForProjectAdmin.getId());
		assertTrue(dirForProjectAdmin.isReadable());
		assertTrue(dirForProjectAdmin.isWritable());
		
		// our request
		HttpServletRequest projectAdminRequest = MockObjectFactory.createHttpServletRequest(projectAdmin);
		
		// let's test hard lock
		ArtifactLocks projectAdminLocks = new ArtifactLocks(projectAdminRequest);
		assertTrue(projectAdminLocks.canLock(dirForProjectAdmin, projectAdminRequest));
		assertFalse(projectAdminLocks.canUnlock(dirForProjectAdmin, projectAdminRequest));
		
		// let's lock the directory
		projectAdminLocks.lock(dirForProjectAdmin.getId(), projectAdminRequest);
		assertFalse(projectAdminLocks.canLock(dirForProjectAdmin, projectAdminRequest));
		assertTrue(projectAdminLocks.canUnlock(dirForProjectAdmin, projectAdminRequest));
	}
}

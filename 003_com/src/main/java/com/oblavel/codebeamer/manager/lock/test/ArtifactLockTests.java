/*
 * Integration tests that run ArtifactLocks against persisted artifacts, using mock requests built
 * for the project admin and a customer. The project admin creates each artifact. The tests then
 * check the can-lock and can-unlock answers before locking, after locking and after unlocking,
 * confirm that another user is blocked while the lock is held, and confirm that a project admin
 * can release a lock taken by the customer. Locking goes through ArtifactLocks.lock, which checks
 * both managers but takes only the hard lock.
 */
package com.oblavel.codebeamer.manager.lock.test;

import com.oblavel.codebeamer.manager.lock.ArtifactLocks;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import javax.servlet.http.HttpServletRequest;

public class ArtifactLockTests extends AbstractProjectPersistenceTests {

	public void testDirLockUnlock() throws Exception {
		final UserDto projectAdmin = getProjectAdmin();
		ArtifactDto dir = TestObjectFactory.createArtifact();
		dir.setProject(getProject());
		dir.setOwner(projectAdmin);
		dir.setAdditionalInfo(null);
		// This test runs the shared lock cycle on an artifact with type id 2; testFileLockUnlock
		// uses type id 1.
		dir.setTypeId(Integer.valueOf(2));
		artifactManager.create(projectAdmin, dir, null);
		execLockUnlock(dir);
	}

	public void testFileLockUnlock() throws Exception {
		final UserDto projectAdmin = getProjectAdmin();
		ArtifactDto file = TestObjectFactory.createArtifact();
		file.setProject(getProject());
		file.setOwner(projectAdmin);
		file.setTypeId(Integer.valueOf(1));
		artifactManager.create(projectAdmin, file, null);
		execLockUnlock(file);
	}

	protected void execLockUnlock(ArtifactDto artifactForProjectAdmin) throws Exception {
		final UserDto projectAdmin = getProjectAdmin();

		// Re-reads the artifact as the project admin so its readable and writable flags reflect
		// that user's rights.
		artifactForProjectAdmin = artifactManager.findById(projectAdmin,
			artifactForProjectAdmin.getId());
		assertTrue(artifactForProjectAdmin.isReadable());
		assertTrue(artifactForProjectAdmin.isWritable());

		HttpServletRequest projectAdminRequest = MockObjectFactory.createHttpServletRequest(projectAdmin);
		ArtifactLocks projectAdminLocks = new ArtifactLocks(projectAdminRequest);
		assertTrue(projectAdminLocks.canLock(artifactForProjectAdmin, projectAdminRequest));
		// Nothing is locked yet, and ArtifactLocks.canUnlock answers false for an unlocked
		// artifact.
		assertFalse(projectAdminLocks.canUnlock(artifactForProjectAdmin, projectAdminRequest));
		projectAdminLocks.lock(artifactForProjectAdmin.getId(), projectAdminRequest);
		// ArtifactLocks.canLock refuses any existing lock, including the caller's own, so this is
		// false right after locking.
		assertFalse(projectAdminLocks.canLock(artifactForProjectAdmin, projectAdminRequest));
		assertTrue(projectAdminLocks.canUnlock(artifactForProjectAdmin, projectAdminRequest));

        ArtifactDto artifactForProjectCustomer = artifactManager.findById(getCustomer(), artifactForProjectAdmin.getId());
        HttpServletRequest projectCustomerRequest = MockObjectFactory.createHttpServletRequest(getCustomer());
        ArtifactLocks customerLocks = new ArtifactLocks(projectCustomerRequest);
		// The customer gets its own request and ArtifactLocks, and the admin's lock blocks both
		// locking and unlocking.
		assertFalse(customerLocks.canLock(artifactForProjectCustomer, projectCustomerRequest));
		assertFalse(customerLocks.canUnlock(artifactForProjectCustomer, projectCustomerRequest));

        // Unlocking uses a fresh request and ArtifactLocks, so the lock must be found through the
        // managers and not through the earlier helper object.
        projectAdminRequest = MockObjectFactory.createHttpServletRequest(projectAdmin);
        projectAdminLocks = new ArtifactLocks(projectAdminRequest);
		projectAdminLocks.unlock(artifactForProjectAdmin.getId(), projectAdminRequest);
		artifactForProjectAdmin = artifactManager.findById(projectAdmin,artifactForProjectAdmin.getId());
		// After the release, the state matches the start: lockable, and not unlockable.
		assertTrue(projectAdminLocks.canLock(artifactForProjectAdmin, projectAdminRequest));
		assertFalse(projectAdminLocks.canUnlock(artifactForProjectAdmin, projectAdminRequest));
	}

    /**
     * Checks that the ProjectAdmin can unlock an artifact locked by somebody else.
     * @throws Exception
     */
	public void testProjectAdminCanAlwaysUnlock() throws Exception {
		final UserDto projectAdmin = getProjectAdmin();
		ArtifactDto file = TestObjectFactory.createArtifact();
		file.setProject(getProject());
		file.setOwner(projectAdmin);
		file.setTypeId(Integer.valueOf(1));
		artifactManager.create(projectAdmin, file, null);
		garbage.add(file);

		// At first I create an artifact and lock it by a HttpRequest of Customer
		HttpServletRequest projectCustomerRequest = MockObjectFactory.createHttpServletRequest(getCustomer());
        ArtifactLocks customerLocks = new ArtifactLocks(projectCustomerRequest);
        // The customer takes the lock through the hard manager, since ArtifactLocks.lock locks
        // nothing else.
        assertTrue(customerLocks.lock(file.getId(), projectCustomerRequest));
		
        customerLocks.canUnlock(file, projectCustomerRequest);

        // Finally I will test the unlocking by ProjectAdmin
        HttpServletRequest projectAdminRequest = MockObjectFactory.createHttpServletRequest(projectAdmin);
        ArtifactLocks projectAdminLocks = new ArtifactLocks(projectAdminRequest);
        
        ArtifactDto  fileForProjectAdmin = artifactManager.findById(projectAdmin, file.getId());
        projectAdminLocks.canUnlock(fileForProjectAdmin, projectAdminRequest);
        // The lock belongs to the customer's user id, so from the admin's side it is held by
        // somebody else.
        assertTrue(projectAdminLocks.isLockedBySomebodyElse(projectAdmin, fileForProjectAdmin));

        // Then I must verify that even the ProjectAdmin can unlock by ArtifactId  
        fileForProjectAdmin = artifactManager.findById(projectAdmin, file.getId());
        // Expects the admin's release to pass the hard manager's canUnlock even though the
        // customer holds the lock.
        assertTrue(projectAdminLocks.unlock(fileForProjectAdmin.getId(), projectAdminRequest));
	}
}

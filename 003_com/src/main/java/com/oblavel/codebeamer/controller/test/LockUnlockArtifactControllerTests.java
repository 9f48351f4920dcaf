/*
 * Creates an artifact owned by a populated user in a populated project through artifactManager,
 * then calls the controller's lockArtifact and unlockArtifact with a "doc_id" parameter. After
 * each call the artifact is reloaded by id and its getLockedBy value is checked: null before
 * locking, the user after locking, null again after unlocking.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.LockUnlockArtifactController;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Test the lockArtifact and unlockArtifact methods of the LockUnlockArtifactController class
 */
public class LockUnlockArtifactControllerTests extends AbstractControllerTests {

    /**
     * Assigned through setController and used by the single test.
     */
    private LockUnlockArtifactController controller;

    public void setController(LockUnlockArtifactController controller) {
        this.controller = controller;
    }

    public void testLockUnlock() throws Exception {
        UserDto user = findPopulatedUser();
        ArtifactDto artifact = TestObjectFactory.createArtifact();
        artifact.setOwner(user);
        artifact.setProject(findPopulatedProject());

        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        // The artifact must be created before "doc_id" is added, because the id used in the
        // parameter is only set by create.
        artifactManager.create(user, artifact, new ActionData(request));

        request.addParameter("doc_id", artifact.getId().toString());

        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        // State is always read by reloading from artifactManager, so the asserts see what the
        // controller stored rather than the local object.
        ArtifactDto artifact2 = artifactManager.findById(user, artifact.getId());
        assertNull(artifact2.getAdditionalInfo().getLockedBy());

        // Simulate locking and unlocking
        controller.lockArtifact(request, response);
        artifact2 = artifactManager.findById(user, artifact.getId());
        assertEquals(user, artifact2.getAdditionalInfo().getLockedBy());

        // Unlock
		request = MockObjectFactory.createHttpServletRequest(user);
        request.addParameter("doc_id", artifact.getId().toString());
        controller.unlockArtifact(request, response);
        artifact2 = artifactManager.findById(user, artifact.getId());
        assertNull(artifact2.getAdditionalInfo().getLockedBy());
    }
}

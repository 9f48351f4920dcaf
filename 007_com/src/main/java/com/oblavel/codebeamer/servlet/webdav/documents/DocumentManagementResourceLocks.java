/*
 * Binds the generic WebDAV lock table to artifact locking for document management. The constructor
 * passes an ArtifactsLockAdapter whose path lookup goes through the given
 * DocumentManagementWebResourceRoot, and lock owners are taken from the current user.
 */
package com.oblavel.codebeamer.servlet.webdav.documents;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.webdav.base.locking.AbstractCBResourceLocks;
import com.oblavel.codebeamer.servlet.webdav.base.locking.ArtifactsLockAdapter;

import org.springframework.context.ApplicationContext;

/**
 * Handles locking in WebDAV compatible with the artifact-locking of CB.
 */
public class DocumentManagementResourceLocks<T> extends AbstractCBResourceLocks<T> {

	public DocumentManagementResourceLocks(ApplicationContext ctx, DocumentManagementWebResourceRoot root) {
		super(new ArtifactsLockAdapter(ctx) {

			@Override
			protected ArtifactRevision<ArtifactDto> findArtifactOnPath(String path) throws Exception {
				// The false flag is passed to root.find unchanged; a null result makes the adapter
				// report no lock.
				ArtifactRevision<ArtifactDto> artifact = root.find(path.toString(), false);
				return artifact;
			}

		});
	}

	/**
	 * The current user is thread-local value.
	 */
	@Override
	protected UserDto getUser() {
		return UserProjects.getCurrentUser();
	}
}

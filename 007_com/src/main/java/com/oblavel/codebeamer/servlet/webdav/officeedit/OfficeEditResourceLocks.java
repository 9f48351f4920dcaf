/*
 * Sets up WebDAV locking for OfficeEdit documents and tracker items by combining two lock adapters
 * whose path lookups go through the given root, and takes the current user from the root class.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.webdav.base.locking.AbstractCBResourceLocks;
import com.oblavel.codebeamer.servlet.webdav.base.locking.ArtifactsLockAdapter;
import com.oblavel.codebeamer.servlet.webdav.base.locking.CompositeLockAdapter;
import com.oblavel.codebeamer.servlet.webdav.base.locking.TrackerItemsLockAdapter;

import org.springframework.context.ApplicationContext;

/**
 * OfficeEdit: locks on documents and tracker items
 *
 */
public class OfficeEditResourceLocks<T> extends AbstractCBResourceLocks<T> {

	/**
	 * The root parameter is final because both anonymous adapters below capture it.
	 */
	public OfficeEditResourceLocks(final OfficeEditWebResourceRoot root, ApplicationContext ctx) {
		// The artifact adapter is passed first and the tracker item adapter second; each subclass
		// overrides only its path lookup.
		super(new CompositeLockAdapter(
					new ArtifactsLockAdapter(ctx) {
						@Override
						protected ArtifactRevision<ArtifactDto> findArtifactOnPath(String path) throws Exception {
							return root.findDocument(path);
						}
					}, new TrackerItemsLockAdapter(ctx) {
						@Override
						protected TrackerItemDto findTrackerItemOnPath(String path) throws Exception {
							return root.findTrackerItem(path);
						}
					}
				));
	}

	@Override
	protected UserDto getUser() {
		// This is a static call on the class, so it does not use the root instance given to the
		// constructor.
		return OfficeEditWebResourceRoot.getUser();
	}
}

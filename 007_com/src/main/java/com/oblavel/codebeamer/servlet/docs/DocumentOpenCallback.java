/*
 * Does the work that follows opening a document: adds a history entry for the user, writes an
 * access-log entry for a positive revision, and tells the manager's listeners that the artifact
 * was opened. The constructor only stores its inputs. run takes the document and manager once, so
 * a second run finds nothing to do, and it swallows every Throwable.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * A job runnable to be run after the document has been open
 */
public class DocumentOpenCallback implements Runnable {

	private ArtifactManager manager;
	private ArtifactDto document;
	private Integer revision;
	private Integer userId;
	private HttpServletRequest request;

	public DocumentOpenCallback(ArtifactManager manager, ArtifactDto document, Integer revision, Integer userId, HttpServletRequest request) {
		super();

		this.manager = manager;
		this.document = document;
		this.revision = revision;
		this.userId = userId;
		this.request = request;
	}

	@Override
	public void run() {
		ArtifactDto subject = document;
		// The document is cleared before any work, so a repeated run sees null and exits.
		document = null;

		try {
			if (subject != null) {
				// The user is loaded again by id; an unknown id skips all recording.
				UserDto user = UserDaoImpl.getInstance().findById(userId);
				if (user != null) {
					// Add to history
					History.add(user, EntityCache.ARTIFACT_TYPE.intValue(), subject.getId(), revision, subject.getProject() != null ? subject.getProject().getId() : null);

					if (manager != null) {
						if (revision == null) {
							// Without a given revision, the document's own version is used.
							revision = subject.getVersion();
						}

						// Add to the access log
						if (revision != null && revision.intValue() > 0) {
							// Only a revision above zero is logged, so a null or zero version
							// writes no access entry.
							manager.getArtifactDao().createAccessLogEntry(new ArtifactAccessLogEntryDto(new VersionReferenceDto<ArtifactDto>(subject, revision), user, new Date()));
						}

						// fire artifactOpened to the listener
						manager.firePostArtifactOpened(user, request, subject);
					}
				}
			}
		} catch (Throwable e) {
			// ignore
		} finally {
			// The manager reference is dropped after every run, whatever happened.
			manager = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Drops the stored references when the object is finalized.
		manager = null;
		document = null;
		userId = null;
		request = null;

		super.finalize();
	}
}
